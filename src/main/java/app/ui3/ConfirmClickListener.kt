package app.ui3

import app.auth.FileOpener
import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref
import app.click.DialogAction

/**
 * Invokes [onOpen] with an action bound to the dialog holder when tapped.
 */
class ConfirmClickListener(
    onOpen: FileOpener,
    val dialogHolder: Ref.ObjectRef<AlertDialog>,
) : View.OnClickListener {
    val onOpen: (DialogAction) -> Unit = onOpen

    override fun onClick(v: View?) {
        // Reads the holder at click time, so the dialog may be set after construction.
        onOpen(DialogAction(dialogHolder, 1))
    }
}
