/*
 * Callback pair for a Google sign-in; both the email and the token may be null.
 */
package googleauth

/** Receives the outcome of a Google sign-in started with [GoogleAuth.signIn]. */
interface GoogleAuthListener {
    fun onGoogleAuthSuccess(email: String?, token: String?)

    fun onGoogleAuthFailed()
}
