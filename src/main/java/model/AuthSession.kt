package model

/**
 * A signed-in session as the server returns it: [requiresVerification] is the login's two-factor
 * flag (the code is still needed), [isRegistered] is set when a social sign-in created the account.
 */
data class AuthSession(
    val userToken: String?,
    val loginUserId: String?,
    val isRegistered: Boolean?,
    val requiresVerification: Boolean? = null,
)
