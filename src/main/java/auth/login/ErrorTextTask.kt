/*
 * Shows the login screen's error text field for a nullable message, and hides it with GONE when
 * there is no message.
 */
package auth.login

import android.view.View
import app.ui2.UiText
import databinding.FragmentAuthLoginBinding
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment

class ErrorTextTask(
    private val state: UiText?,
    private val binding: FragmentAuthLoginBinding,
    private val fragment: AuthLoginFragment
) {
    suspend fun run() {
        val field = binding.errorText
        if (state == null) {
            field.visibility = View.GONE
        } else {
            // requireContext throws if the fragment is detached, so this must run while the
            // fragment is attached; the text is filled in before the field is made visible.
            field.text = state.resolve(fragment.requireContext())
            field.visibility = View.VISIBLE
        }
    }
}
