/*
 * Adapts the platform download callback so a listener receives a guessed file name, and holds one
 * download in a static field until a permission result lets WebViewActivity run and clear it.
 */
package com.evlemex.customViews

import android.content.Context
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView

/**
 * The cabinet's WebView: hands downloads to an [OnDownloadListener] with the file name guessed from
 * the response, and keeps a download that waits for the storage permission.
 */
class AdvancedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    interface OnDownloadListener {
        fun onDownloadStart(url: String?, contentDisposition: String?, userAgent: String?)
    }

    fun setListener(listener: OnDownloadListener) {
        // The guessed name travels in the contentDisposition parameter slot, and the content
        // length is dropped.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            listener.onDownloadStart(url, URLUtil.guessFileName(url, contentDisposition, mimeType), userAgent)
        }
    }

    companion object {
        /** Run once the storage permission is granted (request code 51432). */
        @JvmField
        var pendingDownload: Runnable? = null
    }
}
