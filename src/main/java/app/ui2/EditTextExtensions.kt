package app.ui2

import android.widget.EditText

object EditTextExtensions {
    fun setOnDoneListener(editText: EditText) {
        // Pressing Done hides the keyboard and does nothing more.
        editText.setOnEditorActionListener(DoneActionListener {})
    }
}
