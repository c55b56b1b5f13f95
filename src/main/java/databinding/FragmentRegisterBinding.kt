/*
 * Holds the register screen's views, each found once in the private constructor that bind calls,
 * with a view missing from the layout making bind throw. Some fields are second names for the same
 * objects rather than new lookups. Property initializers run in declaration order, which the
 * derived fields depend on.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView
import com.evlemex.customViews.LoadingButton
import com.evlemex.customViews.SocialLoginBox

/** Views of layout fragment_register (AuthRegisterFragment). */
class FragmentRegisterBinding private constructor(val root: View) {
    @JvmField val inputEmail: EditText = root.findViewById(R.id.input_email)
    @JvmField val inputPassword: EditText = root.findViewById(R.id.input_password)
    @JvmField val inputPromo: EditText = root.findViewById(R.id.input_promo)

    /** The e-mail, password and promo inputs as the screen's observers name them. */
    @JvmField val firstField: EditText = inputEmail
    /**
     * Aliases hold the same view objects as the inputs above, not copies, so listeners set through
     * either name act on one view.
     */
    @JvmField val secondField: EditText = inputPassword
    @JvmField val thirdField: EditText = inputPromo
    @JvmField val passwordToggle: ImageView = root.findViewById(R.id.password_toggle)
    @JvmField val statusIcon: ImageView = root.findViewById(R.id.status_icon)
    /**
     * Must stay above registerButton, which reads this field's button during construction; moved
     * below, that read would hit an unassigned field.
     */
    @JvmField val submitButton: LoadingButton = root.findViewById(R.id.submit_button)

    /** The button inside [submitButton]. */
    @JvmField val registerButton: View = submitButton.button
    @JvmField val errorText: TextView = root.findViewById(R.id.error_text)
    @JvmField val languagePicker: LanguagePickerFlexView = root.findViewById(R.id.language_picker)
    @JvmField val backButton: View = root.findViewById(R.id.back_button)
    @JvmField val loginButton: View = root.findViewById(R.id.login_button)
    @JvmField val loginText: TextView = root.findViewById(R.id.login_text)
    @JvmField val alreadyRegisteredTitle: TextView = root.findViewById(R.id.already_registered_title)
    @JvmField val agreementText: TextView = root.findViewById(R.id.agreement_text)
    @JvmField val socialLoginBox: SocialLoginBox = root.findViewById(R.id.social_login_box)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentRegisterBinding(view)
    }
}
