/*
 * Handles a tap on an install button by opening the Play Store page for one external app's
 * package, first through the market scheme and, if no activity accepts that, through the store web
 * address. It then closes the dialog that holds the button.
 */
package app.locale

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import com.evlemex.activities.WebViewActivity
import model.ExternalApp

class AppStoreClickListener(
    context: WebViewActivity?,
    val appEntry: ExternalApp,
    val dialog: AlertDialog
) : View.OnClickListener {
    val context: Context? = context

    override fun onClick(v: View?) {
        try {
            // https://play.google.com/store/apps/details?id=com.spotify.music
            context!!.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=${appEntry.packageName}".toUri()
                )
            )
        } catch (ignore: ActivityNotFoundException) {
            // Runs only when no activity handles the market link. Any exception thrown here is not
            // caught and leaves onClick.
            context!!.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=${appEntry.packageName}".toUri()
                )
            )
        }
        // Reached only when one of the two starts returns normally, so the dialog stays open if
        // both throw.
        dialog.dismiss()
    }
}
