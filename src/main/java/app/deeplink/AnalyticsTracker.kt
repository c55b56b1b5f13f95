/*
 * Holds analytics identifiers shared across the app and sends Firebase events. logEvent fires only
 * once DeepLinkUtils2 has captured campaign parameters, and it attaches them to each event.
 * logScreenView builds a screen_view event from consent parameters, locale, app version and the
 * AppsFlyer ID. The task callbacks and AnalyticsInfoListener fill in the ID fields.
 */
package app.deeplink

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.consent.ConsentState
import app.locale.LanguageManager
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.evlemex.App

object AnalyticsTracker {
    var appInstanceId = "0"
    var installationId: String? = null
    var fcmToken: String? = null
    var fallbackUsed = false


    fun logEvent(eventName: String, screenName: String?, isScreenOpen: Boolean?) {
        var params = DeepLinkUtils2.campaignParams
        // Until campaign parameters are captured, nothing is logged, neither the immediate event
        // nor the delayed one.
        if (params == null || params.isEmpty) return
        val hasScreenParams = isScreenOpen != null || screenName != null
        if (hasScreenParams) {
            // A copy is built so the extra keys do not end up in the shared campaignParams bundle;
            // only values read with getString are carried over.
            val newParams = Bundle()
            params.keySet().forEach { newParams.putString(it, params.getString(it)) }
            isScreenOpen?.let { newParams.putString("is_screen_open", if (it) "1" else "0") }
            // The source screen is added only for deferred_dl_screen_open, matched
            // case-insensitively.
            if (screenName != null && eventName.equals("deferred_dl_screen_open", true)) {
                newParams.putString("deferred_dl_screen_source", screenName)
            }
            params = newParams
        }
        FirebaseAnalytics.getInstance(App.appContext).logEvent("test_dev4911", params)
        val handler = Handler(Looper.getMainLooper())
        var attempts = 0

        val runnable = object : Runnable {
            override fun run() {
                attempts++
                if (attempts > 3) {
                    return
                }

                if (params != null) {
                    FirebaseAnalytics.getInstance(App.appContext).logEvent(eventName, params)
                }

            }
        }

        // The named event goes out once, 500 ms later on the main thread, while the fixed event
        // above is logged immediately.
        handler.postDelayed(runnable, 500)
    }

    fun logScreenView(screenName: String) {
        val params = Bundle().apply {
            putString("screen_class", screenName)


            val consentParams = ConsentState.getParams()
            if (consentParams != null) {
                consentParams.keySet().forEach { key ->
                    val value = consentParams.getString(key)
                    putString(key, value)
                }
            } else {
                // Nothing in this file clears fallbackUsed once it is set.
                fallbackUsed = true
            }
            putString("lang", LanguageManager.getLocaleTag())
            putString("app_ver", "1.290")

            val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(App.appContext)
            putString("af_id", uid)

        }
        FirebaseAnalytics.getInstance(App.appContext).logEvent("screen_view", params)
        params.toString()
    }
}
