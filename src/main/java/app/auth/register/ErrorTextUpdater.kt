/*
 * Shows or hides the registration error text from an optional UI message. A present message is
 * resolved against the fragment's context and made visible. A null message hides the view.
 */
package app.auth.register

import android.view.View
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import app.ui2.UiText
import databinding.FragmentRegisterBinding

class ErrorTextUpdater(
    private val state: UiText?,
    private val binding: FragmentRegisterBinding,
    private val fragment: AuthRegisterFragment,
) {
    fun update() {
        if (state != null) {
            binding.errorText.text = state.resolve(fragment.requireContext())
            binding.errorText.visibility = View.VISIBLE
        } else {
            binding.errorText.visibility = View.GONE
        }
    }
}
