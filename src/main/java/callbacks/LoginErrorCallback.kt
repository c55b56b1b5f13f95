package callbacks

import app.errors.LoginError

/** Called with the error of a failed request. */
typealias LoginErrorCallback = (LoginError) -> Unit
