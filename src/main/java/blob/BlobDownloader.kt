/*
 * A JavaScript bridge object: the page calls processBase64Data with a data URL. The base64 part is
 * decoded and written to a new PNG file named by the current time, which the user is then offered
 * to open.
 */
package blob

import android.util.Base64
import android.webkit.JavascriptInterface
import com.evlemex.activities.WebViewActivity
import download.DownloadTask

/**
 * The page's `DownloadBlobWebInterface`: the script injected for a `data:image/png` download hands
 * the image here as a data URL, and it is saved to Downloads and offered to open.
 */
class BlobDownloader(private val activity: WebViewActivity) {

    @JavascriptInterface
    fun processBase64Data(data: String) {
        // substringAfter returns the whole string when the marker is missing, so bare base64 is
        // accepted too.
        val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
        val file = DownloadTask.downloadFile("image_${System.currentTimeMillis()}.png")
        file.writeBytes(bytes)
        DownloadTask.offerToOpen(activity, file)
    }
}
