/*
 * Chrome client for the activity's WebView that keeps pop-up windows inside the same view or hands
 * them to an external app, and gates camera requests from pages. A camera request may be answered
 * later: it is parked on the activity and the runtime permission launcher is started, so the
 * launcher's result handler is left to grant or deny it.
 */
package app.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.evlemex.activities.WebViewActivity

class CustomChromeClient(private val activity: WebViewActivity) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        view.handler?.let {
            val newWindowMessage = it.obtainMessage()
            view.requestFocusNodeHref(newWindowMessage)
            val url = newWindowMessage.data.getString("url")
            when {
                url != null && url.contains(".pdf") -> { openUriInBrowser(url.toUri()); return true }
                url != null && url.contains("tg://") -> { return true }
                url != null -> { view.loadUrl(url); return true }
                else -> {}
           }
        }
        // Reached when the view has no handler or no link URL was found; it falls back to opening
        // the current page in the browser, or does nothing if the view has no URL.
        val baseUrl = view.url?.takeIf { it.isNotEmpty() }
        if (baseUrl != null) { openUriInBrowser(baseUrl.toUri()) }
        return true
    }

    private fun openUriInBrowser(uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * A request without video capture, or from an origin without the session cookie, is denied at
     * once; only video capture is ever granted, even if audio was asked for too.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the camera, and only for the cabinet's pages (those that carry its session cookie).
        val camera = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        if (camera[0] !in request.resources || !activity.hasSessionCookie(request.origin.toString())) return request.deny()
        with(activity) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                request.grant(camera)
            else {
                // Kept on the activity so the permission result can answer this request later; a
                // newer request overwrites one still waiting.
                pendingPermissions = camera
                pendingPermissionRequest = request
                activityResultLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}
