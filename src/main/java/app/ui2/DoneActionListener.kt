/*
 * On IME Done, hides the keyboard from the edited view and then runs the callback, while other
 * action ids are ignored.
 */
package app.ui2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class DoneActionListener(
        private val action: () -> Unit
) : TextView.OnEditorActionListener {
    override fun onEditorAction(
            view: TextView,
            actionId: Int,
            event: KeyEvent?
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardAndVibration.hideKeyboardFrom(view.context, view)
            action()
        }
        // Returning false reports the action as unhandled, so the system's default handling still
        // applies.
        return false
    }
}
