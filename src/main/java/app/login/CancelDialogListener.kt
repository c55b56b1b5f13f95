/*
 * Cancelling any dialog interface this listener is attached to cancels the dialog it wraps.
 */
package app.login

import android.app.Dialog
import android.content.DialogInterface

class CancelDialogListener(private val dialog: Dialog) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        dialog.cancel()
    }
}
