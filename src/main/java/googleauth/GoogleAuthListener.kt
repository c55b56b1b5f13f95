package googleauth

/** Receives the outcome of a Google sign-in started with [GoogleAuth.signIn]. */
interface GoogleAuthListener {
    fun onGoogleAuthSuccess(userId: String?, accessToken: String?)

    fun onGoogleAuthFailed()
}
