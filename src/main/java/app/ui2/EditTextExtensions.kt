package app.ui2

import android.widget.EditText
import app.callbacks.DoneCallback

object EditTextExtensions {
    fun setOnDoneListener(editText: EditText) {
        // Pressing Done hides the keyboard, then invokes DoneCallback(1).
        editText.setOnEditorActionListener(DoneActionListener(DoneCallback(1)))
    }
}
