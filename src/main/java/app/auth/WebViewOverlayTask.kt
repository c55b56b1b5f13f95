/*
 * A Runnable that performs one overlay or deep-link step of WebViewActivity: kind 0 clears
 * overlayPending, kind 1 handles a pending deferred deep link, and any other kind hides the
 * loading overlay.
 */
package app.auth

import android.view.View
import androidx.lifecycle.viewModelScope
import app.deeplink.DeepLinkUtils
import app.deeplink.handleDeferredDeepLink
import com.evlemex.activities.WebViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Overlay and deferred deep-link actions of [WebViewActivity], chosen by [kind]. */
internal class WebViewOverlayTask(
    private val activity: WebViewActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.overlayPending = false
            1 -> if (DeepLinkUtils.deferredPending) {
                // The flag is cleared before the coroutine starts, so a second kind 1 run does
                // nothing; the handler then runs on IO in the view model's scope.
                DeepLinkUtils.deferredPending = false
                val vm = activity.viewModel
                vm.viewModelScope.launch(Dispatchers.IO) {
                    handleDeferredDeepLink(vm)
                }
            }
            else -> activity.flLoadingOverlay.visibility = View.GONE
        }
    }
}
