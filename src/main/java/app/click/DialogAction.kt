/*
 * Dismisses whatever dialog the shared reference holds when invoked, and does nothing while it
 * holds none.
 */
package app.click

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Dismisses the dialog in [dialogHolder] when invoked (kind 1, after the dialog's action ran). */
class DialogAction(
    private val dialogHolder: Ref.ObjectRef<AlertDialog>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        dialogHolder.element?.dismiss()
    }
}
