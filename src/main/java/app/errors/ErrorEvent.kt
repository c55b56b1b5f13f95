package app.errors

/**
 * The login answer asks for a second factor: the two-factor screen goes on with these credentials.
 */
data class ErrorEvent(val login: String, val password: String, val remember: Boolean)
