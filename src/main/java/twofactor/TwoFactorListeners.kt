/*
 * Connects the code field and the submit button to the fragment's view model. Edits and focus
 * changes are forwarded as they happen, and a click first asks for an integrity token, then
 * submits. Each listener reads fragment.viewModel on every call, so it uses whatever view model
 * the fragment holds at that moment.
 */
package twofactor

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui2.KeyboardAndVibration
import com.evlemex.feature_auth.presentation.twoFactor.AuthTwoFactorFragment
import databinding.AuthTwoFactorBinding
import integrity.IntegrityResultListener
import kotlinx.coroutines.launch

class CodeTextWatcher(private val fragment: AuthTwoFactorFragment) : TextWatcher {
    /**
     * Runs after every edit, so the view model always gets the full current text; a null Editable
     * becomes the string "null" through Kotlin's toString.
     */
    override fun afterTextChanged(s: Editable?) = fragment.viewModel.updateCode(s.toString())

    /**
     * The other two callbacks stay empty, so the view model learns of edits only through
     * afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class CodeFocusChangeListener(private val fragment: AuthTwoFactorFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) = fragment.viewModel.onCodeFocusChanged(hasFocus)
}

/**
 * Submit: the keyboard goes and an integrity token is asked for; the code is sent with it, or
 * without it when none comes.
 */
class SubmitClickListener(
    private val fragment: AuthTwoFactorFragment,
    private val binding: AuthTwoFactorBinding,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.let { KeyboardAndVibration.hideKeyboard(it) }
        // If the field had focus, clearing it calls the field's focus listener with false before
        // the token request starts.
        binding.inputCode.clearFocus()
        // The coroutine runs in the fragment's lifecycle scope and is cancelled when the fragment
        // is destroyed.
        fragment.lifecycleScope.launch {
            fragment.googlePlayIntegrityApi.requestIntegrityToken(false, object : IntegrityResultListener {
                override fun onSuccess(token: String?) = fragment.viewModel.onSubmitClick(token)

                // Both outcomes end in onSubmitClick, and a failure passes null, so a submit
                // reaches the view model whichever way the token request answers.
                override fun onFailure(e: Exception?) = fragment.viewModel.onSubmitClick(null)
            })
        }
    }
}
