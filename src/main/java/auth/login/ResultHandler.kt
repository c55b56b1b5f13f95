package auth.login

import app.errors.LoginError

/** Called with the error of a failed request. */
typealias ResultHandler = (LoginError) -> Unit
