/*
 * Holds the recovery finish screen's views, all typed as plain View except the language picker,
 * each found once when bind runs; a view missing from the layout makes bind throw.
 */
package databinding

import android.view.View
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView

/** Views of layout fragment_auth_password_recovery_finish (AuthPasswordRecoveryFinishFragment). */
class FragmentAuthPasswordRecoveryFinishBinding private constructor(val root: View) {
    @JvmField val backButton: View = root.findViewById(R.id.back_button)
    @JvmField val languagePicker: LanguagePickerFlexView = root.findViewById(R.id.language_picker)
    @JvmField val loginButton: View = root.findViewById(R.id.login_button)
    @JvmField val switchButton: View = root.findViewById(R.id.switch_button)
    @JvmField val doneButton: View = root.findViewById(R.id.done_button)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentAuthPasswordRecoveryFinishBinding(view)
    }
}
