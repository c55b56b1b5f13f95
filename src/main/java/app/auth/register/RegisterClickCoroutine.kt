/*
 * Requests an integrity token from the fragment's integrity API and passes the outcome to the view
 * model. A failure sends null, and a success sends the token as received, which may itself be
 * null.
 */
package app.auth.register

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import integrity.IntegrityResultListener

class RegisterClickCoroutine(private val fragment: AuthRegisterFragment) {
    suspend operator fun invoke() {
        fragment.googlePlayIntegrityApi.requestIntegrityToken(
            true,
            object : IntegrityResultListener {
                override fun onFailure(e: Exception?) {
                    if (e != null) {
                        e.message
                    }
                    // A failure clears the stored token instead of keeping an earlier one, whether
                    // or not an exception was supplied.
                    fragment.viewModel.updateIntegrityToken(null)
                }

                override fun onSuccess(token: String?) {
                    fragment.viewModel.updateIntegrityToken(token)
                }
            },
        )
    }
}
