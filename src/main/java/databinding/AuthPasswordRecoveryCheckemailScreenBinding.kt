/*
 * Holds the recovery check-email screen's views, each looked up once in the private constructor
 * that bind calls. Several fields are typed as plain View, so only View members such as click
 * listeners and visibility are available on them without a cast; a view missing from the layout
 * makes bind throw.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView

/** Views of layout auth_password_recovery_checkemail_screen (AuthPasswordRecoveryCheckEmailFragment). */
class AuthPasswordRecoveryCheckemailScreenBinding private constructor(val root: View) {
    @JvmField val backButton: View = root.findViewById(R.id.back_button)
    @JvmField val languagePickerCustom: LanguagePickerFlexView = root.findViewById(R.id.language_picker_custom)
    @JvmField val emailText: TextView = root.findViewById(R.id.email_text)
    @JvmField val switchStatic: View = root.findViewById(R.id.switch_static)
    @JvmField val recoveryCode: EditText = root.findViewById(R.id.recovery_code)
    @JvmField val recoveryPw: EditText = root.findViewById(R.id.recovery_pw)
    @JvmField val btnVerify: Button = root.findViewById(R.id.btn_verify)
    @JvmField val btnNext: Button = root.findViewById(R.id.btn_next)
    @JvmField val forgotPass: View = root.findViewById(R.id.forgot_pass)

    companion object {
        @JvmStatic
        fun bind(view: View) = AuthPasswordRecoveryCheckemailScreenBinding(view)
    }
}
