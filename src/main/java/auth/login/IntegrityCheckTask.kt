/*
 * Requests an integrity token and then starts sign-in through the fragment's view model. A
 * successful request passes its token to onSignInClick. A failed request still starts sign-in,
 * with a null token.
 */
package auth.login

import integrity.IntegrityResultListener
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment

class IntegrityCheckTask(
    private val fragment: AuthLoginFragment
) {
    suspend fun run() {
        fragment.googlePlayIntegrityApi.requestIntegrityToken(false, IntegrityCallback(fragment))
    }

    inner class IntegrityCallback(
        private val fragment: AuthLoginFragment
    ) : IntegrityResultListener {
        override fun onSuccess(token: String?) {
            fragment.viewModel.onSignInClick(token)
        }

        override fun onFailure(error: Exception?) {
            error?.message
            fragment.viewModel.onSignInClick(null)
        }
    }
}
