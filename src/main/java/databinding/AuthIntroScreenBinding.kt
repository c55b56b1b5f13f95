/*
 * Holds the intro screen's views, each looked up once from the inflated root inside the private
 * constructor. bind is the only way to build one, so a view missing from the layout makes bind
 * throw on the non-null field rather than failing on a later access.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView

/** View binding of layout auth_intro_screen. */
class AuthIntroScreenBinding private constructor(val root: View) {
    @JvmField val asGuestBtn: Button = root.findViewById(R.id.as_guest_btn)
    @JvmField val omniButtons: LinearLayout = root.findViewById(R.id.omni_buttons)
    @JvmField val languagePickerCustom: LanguagePickerFlexView = root.findViewById(R.id.language_picker_custom)
    @JvmField val alreadyHaveAccount: Button = root.findViewById(R.id.already_have_account)
    @JvmField val alreadyRegisteredTitle: TextView = root.findViewById(R.id.already_registered_title)

    companion object {
        @JvmStatic
        fun bind(view: View) = AuthIntroScreenBinding(view)
    }
}
