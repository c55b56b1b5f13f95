/*
 * Maps two broadcast actions to tasks posted to the UI thread of the WebViewActivity it was built
 * with; any other action, including a null one, falls through and does nothing.
 */
package app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evlemex.activities.WebViewActivity

class AnalyticsReceiver(private val activity: WebViewActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "analyticsInfoReady" -> {
                activity.runOnUiThread( WebViewDelayedTask(activity, 2) )
            }

            "analyticsAppsflyerConversionReceived" -> {
                activity.runOnUiThread( WebViewOverlayTask(activity, 1) )
            }
        }
    }
}
