package app.callback

/** Called when a request succeeded. */
typealias OnSuccessCallback = () -> Unit
