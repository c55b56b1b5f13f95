/*
 * Callbacks that FacebookAuth invokes; email and token may be null.
 */
package facebookauth

/** Receives the outcome of a Facebook sign-in. */
interface FacebookAuthListener {
    fun onFacebookAuthDataSuccess(email: String?, token: String?)

    fun onFacebookAuthFailed()
}
