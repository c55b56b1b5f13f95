/*
 * A Runnable that holds an action until it is run. Only kind 10 does anything; any other kind
 * makes run a no-op.
 */
package app.tasks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.locale.ExternalAppResolver
import com.evlemex.activities.WebViewActivity

/** A deferred action chosen by [kind]; kind 10 opens an app link of the cabinet in its app. */
class ActionTask(
    val kind: Int,
    val activity: WebViewActivity,
    val url: String,
) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                try {
                    // ACTION_VIEW without a set package lets the system pick the app; when no app
                    // can take the link, startActivity throws.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // No app takes the link: offer to install the one it belongs to.
                    ExternalAppResolver.handleFailedUrl(activity, url)
                }
            }
        }
    }
}
