/*
 * Declares the operations on the stored session: adding one, removing it with or without a
 * reported result, and reading its password and lifetime.
 */
package app.account

/** The signed-in session, kept as an Android account (see account.AccountStore). */
interface AccountRepository {
    val isSignedIn: Boolean

    /** Stores a session as an account named [accessCode] with the token [legacyWebToken] as its password. */
    fun addAccount(accessCode: String, legacyWebToken: String, lifetime: TokenLifetime, extra: Map<String, String>?): Boolean

    /**
     * Reports the outcome through [result], unlike clearAccounts, which returns nothing.
     */
    fun removeAccounts(result: (Boolean) -> Unit)

    fun clearAccounts()

    fun hasAccount(): Boolean

    fun getPassword(): String?

    fun getAccountType(): TokenLifetime

    fun getTokenLifetime(): TokenLifetime
}
