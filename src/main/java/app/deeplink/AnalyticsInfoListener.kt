/*
 * Takes the result of a task that yields an app instance ID and passes it on to
 * AnalyticsTracker.appInstanceId, shared preferences and AppsFlyer's additional data. Whatever the
 * outcome, it then sends a local broadcast so that waiting code can continue.
 */
package app.deeplink

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.evlemex.App
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AnalyticsInfoListener(val context: Context) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        if (task.isSuccessful) {
            val instanceId = task.result as String?
            if (instanceId != null) {
                AnalyticsTracker.appInstanceId = instanceId
                // commit = true writes synchronously, so the ID is saved before the broadcast
                // below goes out.
                App.sharedPreferences.edit(commit = true) { putString("firebase_app_instance_id", instanceId) }
                val appsFlyerCustomData = HashMap<String, Any>()
                appsFlyerCustomData["app_instance_id"] = instanceId
                AppsFlyerLib.getInstance().setAdditionalData(appsFlyerCustomData)
            } else {
                AnalyticsTracker.appInstanceId = "null"
            }
        } else {
            // Marker values tell the cases apart: "null" means success without an ID, "-1" means a
            // failed task, and AnalyticsTracker's default "0" means no result has arrived yet.
            AnalyticsTracker.appInstanceId = "-1"
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("analyticsInfoReady"))
    }
}
