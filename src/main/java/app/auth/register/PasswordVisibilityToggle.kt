/*
 * Switches the password input between two input types according to the visible flag. It swaps the
 * toggle icon to match and moves the cursor to the end of the text.
 */
package app.auth.register

import android.graphics.Typeface
import androidx.core.content.ContextCompat
import databinding.FragmentRegisterBinding

class PasswordVisibilityToggle(private val visible: Boolean, private val binding: FragmentRegisterBinding) {
    fun apply() {
        val edit = binding.inputPassword
        if (visible) {
            edit.inputType = 524433
        } else {
            edit.inputType = 524417
            // Only the hidden branch resets the typeface to the default; the visible branch leaves
            // it unchanged.
            edit.typeface = Typeface.DEFAULT
        }
        binding.passwordToggle.setImageDrawable(
            ContextCompat.getDrawable(
                com.evlemex.App.appContext,
                // Drawable resource ids for the visible and hidden password icons.
                if (visible) {
                    2131165411
                } else {
                    2131165410
                },
            ),
        )
        // The selection is set to the text length, so the cursor sits after the last character
        // once the type has changed; with 8 characters, it goes to position 8.
        binding.inputPassword.setSelection(binding.inputPassword.length())
    }
}
