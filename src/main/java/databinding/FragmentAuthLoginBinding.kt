/*
 * Holds the login screen's views, each found once in the private constructor that bind calls.
 * Every field is non-null and makes bind throw when its view is absent, except viewSocialLogin.
 */
package databinding

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView
import com.evlemex.customViews.LoadingButton
import com.evlemex.customViews.SocialLoginBox

/** View binding of layout fragment_auth_login. */
class FragmentAuthLoginBinding private constructor(val root: View) {
    @JvmField val backButton: TextView = root.findViewById(R.id.back_button)
    @JvmField val languagePicker: LanguagePickerFlexView = root.findViewById(R.id.language_picker)
    @JvmField val errorText: TextView = root.findViewById(R.id.error_text)
    @JvmField val inputEmail: EditText = root.findViewById(R.id.input_email)
    @JvmField val inputPassword: EditText = root.findViewById(R.id.input_password)
    @JvmField val rememberMeCheckbox: CheckBox = root.findViewById(R.id.remember_me_checkbox)
    @JvmField val tvForgotPassword: TextView = root.findViewById(R.id.tv_forgot_password)
    /**
     * Typed as LoadingButton despite its tv prefix.
     */
    @JvmField val tvSignInLabel: LoadingButton = root.findViewById(R.id.tv_sign_in_label)
    /**
     * Nullable, so bind succeeds when the layout has no such view, and callers must check it
     * before use.
     */
    @JvmField val viewSocialLogin: SocialLoginBox? = root.findViewById(R.id.view_social_login)
    @JvmField val linkText: TextView = root.findViewById(R.id.link_text)
    @JvmField val tvCreateAccount: TextView = root.findViewById(R.id.tv_create_account)
    @JvmField val notRegisteredYetTitle: TextView = root.findViewById(R.id.not_registered_yet_title)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentAuthLoginBinding(view)
    }
}
