/*
 * Holds the two-factor screen's views, each found once when bind runs. A missing view makes bind
 * throw. The submit control is a LoadingButton rather than a plain Button, so callers use its own
 * API for the loading state.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView
import com.evlemex.customViews.LoadingButton

/** View binding of layout auth_two_factor. */
class AuthTwoFactorBinding private constructor(val root: View) {
    @JvmField val backButton: TextView = root.findViewById(R.id.back_button)
    @JvmField val languagePicker: LanguagePickerFlexView = root.findViewById(R.id.language_picker)
    @JvmField val errorText: TextView = root.findViewById(R.id.error_text)
    @JvmField val inputCode: EditText = root.findViewById(R.id.input_code)
    @JvmField val clearButton: TextView = root.findViewById(R.id.clear_button)
    @JvmField val submitButton: LoadingButton = root.findViewById(R.id.submit_button)

    companion object {
        @JvmStatic
        fun bind(view: View) = AuthTwoFactorBinding(view)
    }
}
