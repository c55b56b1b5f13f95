/*
 * Holds one listener, starts a sign-in from a fragment and maps the activity result back to a
 * callback. signIn only launches the flow; the listener hears nothing until the fragment passes
 * its result to handleActivityResult. A second register replaces the first listener.
 */
package googleauth

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import javax.inject.Inject
import signin.SignInService

/**
 * Google sign-in for the login and register screens. The Google sign-in service is reached through
 * its stand-in (stubs/signin); the answer comes back through the screen's onActivityResult.
 */
class GoogleAuth @Inject constructor() {
    private var listener: GoogleAuthListener? = null

    fun register(listener: GoogleAuthListener) {
        this.listener = listener
    }

    fun isAvailable(context: Context): Boolean = SignInService.available

    suspend fun signIn(fragment: Fragment) {
        // Starts the flow under REQUEST_CODE, the same code handleActivityResult filters on; any
        // other code is ignored there.
        SignInService.signIn(fragment, SignInService.GOOGLE, REQUEST_CODE)
    }

    /** A cancelled or failed sign-in reports onGoogleAuthFailed; results of other requests are ignored. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val account = SignInService.accountFrom(resultCode, data)
        if (account == null) listener?.onGoogleAuthFailed()
        else listener?.onGoogleAuthSuccess(account.email, account.token)
    }

    companion object {
        const val REQUEST_CODE = 9001
    }
}
