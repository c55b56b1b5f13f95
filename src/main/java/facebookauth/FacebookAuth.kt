/*
 * Keeps one listener and turns a sign-in activity result into a success or failure callback.
 * register must come before the result arrives; after unregister, results are dropped silently.
 */
package facebookauth

import android.content.Intent
import javax.inject.Inject
import signin.SignInService

/**
 * Facebook sign-in results for the login and register screens. The Facebook sign-in service is
 * reached through its stand-in (stubs/signin); its answer comes back through the screen's
 * onActivityResult under [REQUEST_CODE].
 */
class FacebookAuth @Inject constructor() {
    /**
     * A second register replaces the first listener.
     */
    private var listener: FacebookAuthListener? = null

    fun register(listener: FacebookAuthListener) {
        this.listener = listener
    }

    fun unregister() {
        listener = null
    }

    /** A cancelled or failed sign-in reports onFacebookAuthFailed; results of other requests are ignored. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val account = SignInService.accountFrom(resultCode, data)
        // Email and token are passed on as the account holds them; the listener accepts null for
        // both.
        if (account == null) listener?.onFacebookAuthFailed()
        else listener?.onFacebookAuthDataSuccess(account.email, account.token)
    }

    companion object {
        const val REQUEST_CODE = 64206
    }
}
