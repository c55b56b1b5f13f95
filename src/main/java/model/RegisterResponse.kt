package model

/** A new account's session token and user id. */
data class RegisterResponse(val userToken: String?, val userId: String?)
