/*
 * Fetches a URL on a new background thread, sending the WebView's cookies and the user agent, and
 * writes the body to a file in the shared Downloads directory. It then shows a dialog on the UI
 * thread that opens the file. Any exception during the fetch or write shows a single failure toast
 * instead. The companion's helpers are public, so the file location and the open dialog can be
 * used on their own.
 */
package download

import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast
import app.auth.FileOpener
import app.ui3.createConsentDialog
import com.evlemex.R
import com.evlemex.activities.WebViewActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Saves a cabinet download ([url], with the page's cookies and [userAgent]) as [fileName] in the
 * Downloads folder, then offers to open it. Kind 1 is the one download the cabinet starts.
 */
class DownloadTask(
    private val activity: WebViewActivity,
    private val url: String,
    private val fileName: String,
    private val userAgent: String?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        // thread starts at once, so run returns before the download finishes.
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // HttpURLConnection does not read the WebView's cookie store, so the cookies for
                // this URL are copied onto the request by hand.
                CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                val file = downloadFile(fileName)
                // use closes both streams even when copyTo throws.
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                offerToOpen(activity, file)
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * mkdirs does nothing when the folder already exists, and outputStream overwrites an
         * existing file of the same name.
         */
        fun downloadFile(name: String): File {
            // The shared Downloads folder, under the external-path root of the file provider.
            val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            return File(dir, name)
        }

        /** Shows the dialog that opens the saved [file]. */
        fun offerToOpen(activity: WebViewActivity, file: File) {
            // Called from the download thread, so the dialog is created and shown on the UI
            // thread.
            activity.runOnUiThread {
                activity.createConsentDialog(FileOpener(activity, Uri.fromFile(file))).show()
            }
        }
    }
}
