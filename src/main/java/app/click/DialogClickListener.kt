/*
 * A click listener that dismisses the dialog held in the shared reference, which lets the listener
 * exist before the dialog is built.
 */
package app.click

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/** Dismisses the dialog in [dialogHolder] on a tap (kind 6, the dialog's decline button). */
class DialogClickListener(
    private val dialogHolder: Ref.ObjectRef<AlertDialog>,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialogHolder.element?.dismiss()
    }
}
