package callbacks

/** Called when the new password is set. */
typealias UrlBuilder = () -> Unit
