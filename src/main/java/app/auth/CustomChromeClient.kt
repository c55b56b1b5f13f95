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
        val baseUrl = view.url?.takeIf { it.isNotEmpty() }
        if (baseUrl != null) { openUriInBrowser(baseUrl.toUri()) }
        return true
    }

    private fun openUriInBrowser(uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        with(activity) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                request.grant(request.resources)
            else {
                pendingPermissions = request.resources
                pendingPermissionRequest = request
                activityResultLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}
