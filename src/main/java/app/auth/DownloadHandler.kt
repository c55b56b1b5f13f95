/*
 * Receives download events from the AdvancedWebView and routes them by URL prefix. HTTPS links
 * become a DownloadTask that runs at once or, on old Android without storage permission, is parked
 * on AdvancedWebView.pendingDownload while the permission is asked. PNG data URLs are fetched
 * again inside the page by injected JavaScript and handed to DownloadBlobWebInterface as base64.
 * Any other URL, and a null one, is ignored.
 */
package app.auth

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import blob.BlobDownloader
import download.DownloadTask
import com.evlemex.activities.WebViewActivity
import com.evlemex.customViews.AdvancedWebView

class DownloadHandler(private val webView: AdvancedWebView,
                       private val blobDownloader: BlobDownloader,
                       private val activity: WebViewActivity
) : AdvancedWebView.OnDownloadListener {

    override fun onDownloadStart(url: String?, contentDisposition: String?, userAgent: String?) {
        if (url == null) return

        when {
            // The prefix test ignores surrounding spaces, but the url passed on below keeps them.
            url.trim().startsWith("https://") -> {
                val isTradingHistoryPage = url.contains("/trading-history")
                // On trading-history pages the name is generated: the text after the last '.' of
                // contentDisposition becomes the extension, e.g. "attachment; filename=h.csv"
                // gives "export_history_<nanoTime>.csv"; with no dot or no header the name ends in
                // a bare '.'. Elsewhere contentDisposition itself, or an empty string, is used as
                // the name.
                val fileName = if (isTradingHistoryPage) {
                    val ext = contentDisposition
                        ?.substringAfterLast('.', missingDelimiterValue = "") ?: ""
                    "export_history_${System.nanoTime()}.$ext"
                } else {
                    contentDisposition ?: ""
                }

                val downloadTask = DownloadTask(activity, url, fileName, userAgent, 1)

                // before Android 10 saving needs the storage permission; the task waits for it
                if (Build.VERSION.SDK_INT < 29 &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Held in a static slot until the permission answer; a second download before
                    // then replaces this one.
                    AdvancedWebView.pendingDownload = downloadTask
                    if (activity is Activity) {
                        // 51432 is the request code that the permission result callback will
                        // receive.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            51432
                        )
                    }
                } else {
                    downloadTask.run()
                }
            }
            url.trim().startsWith("data:image/png;base64,") -> {
                Log.i("getBase64StringFromBlob", "Downloading $url ...")
                // the URL is embedded in single-quoted JS strings
                val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
                // The script downloads the URL again with XHR as a blob, reads it back as a data
                // URL with FileReader and passes that string to
                // DownloadBlobWebInterface.processBase64Data; only a 200 status reaches the
                // bridge, and a failed request gives no callback.
                val script = "javascript: (() => {async function getBase64StringFromBlobUrl() {const xhr = new XMLHttpRequest();xhr.open('GET', '" +
                        safeUrl +
                        "', true);xhr.setRequestHeader('Content-type', 'image/png');xhr.responseType = 'blob';xhr.onload = () => {if (xhr.status === 200) {const blobResponse = xhr.response;const fileReaderInstance = new FileReader();fileReaderInstance.readAsDataURL(blobResponse);fileReaderInstance.onloadend = () => {console.log('Downloaded' + ' ' + '" +
                        safeUrl +
                        "' + ' ' + 'successfully!');const base64data = fileReaderInstance.result;DownloadBlobWebInterface.processBase64Data(base64data);}}};xhr.send();}getBase64StringFromBlobUrl();}) ()"
                // The result callback is null, so the native side never learns whether the script
                // ran.
                webView.evaluateJavascript(script, null)
            }

        }
    }
}
