package facebookauth

/** Receives the outcome of a Facebook sign-in. */
interface FacebookAuthListener {
    fun onFacebookAuthDataSuccess(userId: String?, accessToken: String?)

    fun onFacebookAuthFailed()
}
