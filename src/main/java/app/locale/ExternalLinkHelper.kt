/*
 * Helpers for handing work to other apps. They read the current window's system bar colours into a
 * SystemBarColors holder, open any URL in an outside handler, and open Play Store links through
 * the market scheme with the store website as the fallback. openStoreLink passes links without an
 * id parameter on to openUrlExternally.
 */
package app.locale

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import app.ui2.UrlUtils
import com.evlemex.activities.WebViewActivity
import systembars.SystemBarColors

@Suppress("DEPRECATION")
object ExternalLinkHelper {
    fun getSystemBarColors(act: FragmentActivity): SystemBarColors {
        val bars = SystemBarColors()

        val w = act.window

        // Colours are copied only when the navigation bar colour is non-zero. If it is zero, the
        // status bar fields also keep the holder's defaults.
        if (w != null && w.navigationBarColor != 0) {
            // OR-ing with -0x1000000 (0xFF000000) sets alpha to full. For example, 0x80123456
            // becomes 0xFF123456.
            bars.navigationBarOpaque =
                -0x1000000 or w.navigationBarColor /* make opaque all colors */
            bars.statusBarOpaque = -0x1000000 or w.statusBarColor /* make opaque all colors */
            bars.statusBarColor = w.statusBarColor
        }

        // navigationBarDividerColor exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            if (w != null && w.navigationBarDividerColor != 0) {
                bars.navigationBarDividerColor = w.navigationBarDividerColor
            }
        }

        return bars
    }

    /**
     * Fails silently. Nothing opens when no activity resolves the intent, and any exception, such
     * as one from a malformed URI, is swallowed.
     */
    fun openUrlExternally(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = url.toUri()
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        } catch (ignore: Exception) { }
    }

    /**
     * A null link does nothing. Links with an id query parameter are treated as store links: those
     * containing "/dev?" open a developer page and all others open an app page.
     */
    fun openStoreLink(context: WebViewActivity, rawLink: String?) {
        if (rawLink == null) return
        val queryParams = UrlUtils.parseQueryParams(rawLink)
        if (queryParams.containsKey("id")) {
            val id = queryParams["id"]
            // For both page kinds, the market form is tried first. If no handler is found, the
            // same id is opened through the web form.
            if (rawLink.contains("/dev?")) {
                // market://dev?id=<developer>
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "market://dev?id=$id".toUri()
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // https://play.google.com/store/apps/dev?id=<developer>
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/dev?id=$id".toUri()
                        )
                    )
                }
            } else {
                // market://details?id=com.spotify.music
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "market://details?id=$id".toUri()
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // https://play.google.com/store/apps/details?id=com.spotify.music
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$id".toUri()
                        )
                    )
                }
            }
        } else {
            // Links without an id are sent to whatever app handles them.
            openUrlExternally(context, rawLink)
        }
    }
}
