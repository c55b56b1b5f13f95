/*
 * Holds the first recovery step's views, each found once in the private constructor that bind
 * calls; a view missing from the layout makes bind throw rather than failing on first use.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView

/** Views of layout fragment_auth_password_recovery_step_one (AuthPasswordRecoveryStepOneFragment). */
class FragmentAuthPasswordRecoveryStepOneBinding private constructor(val root: View) {
    @JvmField val backButton: View = root.findViewById(R.id.back_button)
    @JvmField val languagePicker: LanguagePickerFlexView = root.findViewById(R.id.language_picker)
    @JvmField val inputEmail: EditText = root.findViewById(R.id.input_email)
    @JvmField val submitButton: Button = root.findViewById(R.id.submit_button)
    @JvmField val resendButton: View = root.findViewById(R.id.resend_button)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentAuthPasswordRecoveryStepOneBinding(view)
    }
}
