/*
 * Handles AppsFlyer conversion callbacks. From install conversion data it builds UTM-style labels,
 * kept both in DeepLinkUtils.utmParams and as an apfl_utm_labels string. It stores the other
 * string fields as a query string under apfl_url_info, and on the first delivery it normalizes any
 * deep link and builds a campaign-parameter Bundle in DeepLinkUtils2. It also logs an
 * af_data_detect Firebase event carrying consent parameters and the locale tag. Both conversion
 * callbacks end by setting App.deepLinkPending and sending a local analyticsInfoReady broadcast;
 * the other two callbacks do nothing.
 */
package app.deeplink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.appsflyer.AppsFlyerConversionListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.evlemex.App
import app.consent.ConsentState
import app.locale.LanguageManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager as LocalBroadcaster
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * The Context is used only to get the LocalBroadcastManager for the readiness broadcasts.
 */
class AppsFlyerListener(
    private val context: Context
) : AppsFlyerConversionListener {
    override fun onAppOpenAttribution(result: Map<String, String>?) {

    }

    override fun onAttributionFailure(msg: String) {

    }

    /**
     * Without conversion data it still marks the deep link as pending and sends
     * analyticsInfoReady, so anything waiting can go on; analyticsAppsflyerConversionReceived is
     * not sent on this path.
     */
    override fun onConversionDataFail(msg: String) {

        App.deepLinkPending = true
        LocalBroadcaster.getInstance(context).sendBroadcast(Intent("analyticsInfoReady"))

    }

    override fun onConversionDataSuccess(result: MutableMap<String, Any>?) {

        val openBrowser = ""

        // A null result skips all parsing and storage but still reaches the pending flag and
        // broadcasts at the end.
        if (result != null) {

            // Optional JSON override of the conversion data
            if (openBrowser.isNotEmpty()) {

                val safeResult = HashMap<String, Any>()

                try {

                    val json = JSONObject(openBrowser)
                    val keys = json.keys()

                    while (keys.hasNext()) {
                        val key = keys.next()
                        safeResult[key] = json[key]
                    }

                } catch (e: JSONException) {
                    safeResult.clear()
                }

                if (safeResult.isNotEmpty()) {
                    result.clear()
                    result.putAll(safeResult)
                }

                result.toString()

            }

            result.toString()

            val utm = StringBuilder()

            // The UTM map is created lazily and only added to, so keys from an earlier call stay
            // unless a later value overwrites them.
            if (DeepLinkUtils.utmParams == null) {
                DeepLinkUtils.utmParams = HashMap()
            }

            // Source and medium depend on af_status: organic installs get fixed values, other
            // installs use media_source and af_cost_model, and a missing af_status adds neither.
            val status = result["af_status"] as? String

            if (status != null) {

                if (status.equals("organic", ignoreCase = true)) {

                    utm.append("utm_source=organic&utm_medium=organic")
                    DeepLinkUtils.utmParams!!["utm_source"] = "organic"
                    DeepLinkUtils.utmParams!!["utm_medium"] = "organic"

                } else {

                    val source = result["media_source"] as? String

                    if (source != null) {
                        // Values rejected by isUsableValue, such as blank or placeholder text, are
                        // left out of both the label string and the map.
                        val normalized = if (DeepLinkUtils.isUsableValue(source)) source else null
                        if (normalized != null) {
                            utm.append("utm_source=$normalized")
                            DeepLinkUtils.utmParams!!["utm_source"] = normalized
                        }
                    }

                    val costModel = result["af_cost_model"] as? String

                    if (costModel != null) {
                        val normalized =
                            if (DeepLinkUtils.isUsableValue(costModel)) costModel else null
                        if (normalized != null) {
                            // Each later label gets a leading & only when something precedes it,
                            // so the string never starts with a separator.
                            if (utm.isNotEmpty()) utm.append("&")
                            utm.append("utm_medium=$normalized")
                            DeepLinkUtils.utmParams!!["utm_medium"] = normalized
                        }
                    }

                }

            }

            val campaign = result["campaign"] as? String

            if (campaign != null) {
                val normalized = if (DeepLinkUtils.isUsableValue(campaign)) campaign else null
                if (normalized != null) {
                    if (utm.isNotEmpty()) utm.append("&")
                    utm.append("utm_campaign=$normalized")
                    DeepLinkUtils.utmParams!!["utm_campaign"] = normalized
                }
            }

            val keywords = result["af_keywords"] as? String

            if (keywords != null) {
                val normalized = if (DeepLinkUtils.isUsableValue(keywords)) keywords else null
                if (normalized != null) {
                    if (utm.isNotEmpty()) utm.append("&")
                    utm.append("utm_term=$normalized")
                    DeepLinkUtils.utmParams!!["utm_term"] = normalized
                }
            }

            // Ad set and ad are joined into one utm_content value, e.g. af_adset "a1" and af_ad
            // "b2" give "a1||b2"; a single usable part is used alone.
            val contentParts = ArrayList<String>()

            val adset = result["af_adset"] as? String

            if (adset != null) {
                val normalized = if (DeepLinkUtils.isUsableValue(adset)) adset else null
                if (normalized != null) contentParts.add(normalized)
            }

            val ad = result["af_ad"] as? String

            if (ad != null) {
                val normalized = if (DeepLinkUtils.isUsableValue(ad)) ad else null
                if (normalized != null) contentParts.add(normalized)
            }

            if (contentParts.isNotEmpty()) {
                if (utm.isNotEmpty()) utm.append("&")
                val contentValue = contentParts.joinToString("||")
                utm.append("utm_content=$contentValue")
                DeepLinkUtils.utmParams!!["utm_content"] = contentValue
            }

            AnalyticsTracker.fallbackUsed = true

            // Spaces become underscores only in the stored string, not in utmParams. E.g. status
            // "Non-organic", media_source "src1", af_cost_model "cpi" and campaign "spring sale"
            // give "utm_source=src1&utm_medium=cpi&utm_campaign=spring_sale".
            val apflUtmLabels = utm.toString().replace(" ", "_")

            val edtr = App.sharedPreferences.edit()
            edtr.putString("apfl_utm_labels", apflUtmLabels)
            // commit writes synchronously, so the labels are stored before the readiness
            // broadcasts at the end of this method.
            edtr.commit()

            // The flag set just above makes this block run here; it is cleared only when consent
            // parameters are available, so without them it stays true.
            if (AnalyticsTracker.fallbackUsed) {

                val params = Bundle()

                val googIds = ConsentState.getAnalyticsParams()

                if (googIds != null) {
                    // Each consent entry is copied as a string; Bundle.getString gives null for
                    // values of other types.
                    for (k in googIds.keySet()) {
                        val s = googIds.getString(k)
                        params.putString(k, s)
                    }
                    AnalyticsTracker.fallbackUsed = false
                }

                // The locale tag is sent whether or not consent parameters exist.
                params.putString("lang", LanguageManager.getLocaleTag())

                FirebaseAnalytics.getInstance(App.appContext).logEvent("af_data_detect", params)

                params.toString()

            }

            val builder = StringBuilder()

            // A string install_from_other_app becomes the whole stored URL info, and the deep-link
            // handling below is skipped for this call.
            if (result["install_from_other_app"] is String) {

                builder.append(result["install_from_other_app"] as String)

            } else {

                // Otherwise every String entry except deep_link_value and af_dp is joined as
                // key=value in the map's iteration order; values of other types are dropped.
                for ((k, v) in result) {

                    if (v is String) {

                        if (k == "deep_link_value" || k == "af_dp") {

                            // The deep link is handled only while apfl_url_info is absent; this
                            // method writes that key whenever the result is non-null, so only the
                            // first such delivery processes it. If both deep_link_value and af_dp
                            // are present, the later one in iteration order leaves its value in
                            // deepLink.
                            if (!App.sharedPreferences.contains("apfl_url_info")) {

                                DeepLinkUtils.fromDeepLink = true

                                // Spaces are turned into underscores before normalization stores
                                // the link in deepLink, which is read right after.
                                val normalizedLink = v.replace(" ", "_")
                                DeepLinkUtils.normalizeDeepLink(normalizedLink)

                                val existing = DeepLinkUtils2.campaignParams
                                val deepLinkValue = DeepLinkUtils.deepLink!!

                                // Build campaign parameters only once
                                if (result.isNotEmpty() && (existing == null || existing.isEmpty())) {

                                    val builderParams = Bundle()

                                    // For each parameter the keys are tried in order, and every
                                    // usable value overwrites the previous one, so the rightmost
                                    // key wins: media_source "x" with utm_source "y" gives
                                    // utm_source "y".
                                    val sourceKeys = arrayOf("media_source", "pid", "utm_source")

                                    for (key in sourceKeys) {

                                        val value = result[key] as? String

                                        // Blank values and the strings null, undefined and none,
                                        // in any letter case, count as missing.
                                        val sanitized = if (value != null) {
                                            if (value.isBlank() || value.equals(
                                                    "null",
                                                    true
                                                ) || value.equals(
                                                    "undefined",
                                                    true
                                                ) || value.equals("none", true)
                                            ) null else value
                                        } else null

                                        if (sanitized != null) {
                                            builderParams.putString("utm_source", sanitized)
                                        }
                                    }

                                    val campaignKeys = arrayOf("campaign", "c", "utm_campaign")

                                    for (key in campaignKeys) {

                                        val value = result[key] as? String

                                        val sanitized = if (value != null) {
                                            if (value.isBlank() || value.equals(
                                                    "null",
                                                    true
                                                ) || value.equals(
                                                    "undefined",
                                                    true
                                                ) || value.equals("none", true)
                                            ) null else value
                                        } else null

                                        if (sanitized != null) {
                                            builderParams.putString("utm_campaign", sanitized)
                                        }
                                    }

                                    val costKeys = arrayOf("af_cost_model", "utm_medium")

                                    for (key in costKeys) {

                                        val value = result[key] as? String

                                        val sanitized = if (value != null) {
                                            if (value.isBlank() || value.equals(
                                                    "null",
                                                    true
                                                ) || value.equals(
                                                    "undefined",
                                                    true
                                                ) || value.equals("none", true)
                                            ) null else value
                                        } else null

                                        if (sanitized != null) {
                                            builderParams.putString("utm_medium", sanitized)
                                        }
                                    }

                                    val keywordKeys = arrayOf("af_keywords", "utm_term")

                                    for (key in keywordKeys) {

                                        val value = result[key] as? String

                                        val sanitized = if (value != null) {
                                            if (value.isBlank() || value.equals(
                                                    "null",
                                                    true
                                                ) || value.equals(
                                                    "undefined",
                                                    true
                                                ) || value.equals("none", true)
                                            ) null else value
                                        } else null

                                        if (sanitized != null) {
                                            builderParams.putString("utm_term", sanitized)
                                        }
                                    }

                                    // Unlike the single-value parameters, content values are
                                    // concatenated: af_adset "a" and utm_content "c" give "a||c".
                                    val contentBuilder = StringBuilder()

                                    val contentKeys = arrayOf("af_adset", "af_ad", "utm_content")

                                    for (key in contentKeys) {

                                        val value = result[key] as? String

                                        val sanitized = if (value != null) {
                                            if (value.isBlank() || value.equals(
                                                    "null",
                                                    true
                                                ) || value.equals(
                                                    "undefined",
                                                    true
                                                ) || value.equals("none", true)
                                            ) null else value
                                        } else null

                                        if (sanitized != null) {
                                            if (contentBuilder.isNotEmpty()) {
                                                contentBuilder.append("||")
                                            }
                                            contentBuilder.append(sanitized)
                                        }
                                    }

                                    val content = contentBuilder.toString()

                                    // The joined string is empty only when no content key had a
                                    // usable value, and then utm_content is omitted.
                                    if (!content.isBlank() && !content.equals(
                                            "null",
                                            true
                                        ) && !content.equals(
                                            "undefined",
                                            true
                                        ) && !content.equals("none", true)
                                    ) {
                                        builderParams.putString(
                                            "utm_content",
                                            contentBuilder.toString()
                                        )
                                    }

                                    // Store the deep link parts as numbered parameters
                                    deepLinkValue.chunked(100)
                                        .mapIndexed { index, value ->
                                            builderParams.putString(
                                                "full_deeplink_part" + (index + 1),
                                                value as String
                                            )
                                        }

                                    // The Bundle stored here also holds the deep link in
                                    // 100-character pieces: a 250-character link gives
                                    // full_deeplink_part1 and full_deeplink_part2 with 100
                                    // characters each, and full_deeplink_part3 with 50.
                                    DeepLinkUtils2.campaignParams = builderParams
                                }

                                // linkFlagTwo is reset before logging, so deferred_dl_screen_open
                                // is logged once each time the flag has been set.
                                if (DeepLinkUtils2.linkFlagTwo) {
                                    DeepLinkUtils2.linkFlagTwo = false
                                    AnalyticsTracker.logEvent(
                                        "deferred_dl_screen_open",
                                        "install_data",
                                        false
                                    )
                                }

                            }

                        } else {

                            // E.g. entries af_status "Organic" and campaign "x" give
                            // "af_status=Organic&campaign=x".
                            if (builder.isNotEmpty()) builder.append("&")
                            builder.append("$k=$v")
                        }

                    }

                }

            }

            // Spaces become underscores. An empty string is still stored when no entry qualifies,
            // which marks apfl_url_info as present for later calls.
            val urlInfo = builder.toString().replace(" ", "_")

            val editor = App.sharedPreferences.edit()
            editor.putString("apfl_url_info", urlInfo)
            editor.commit()

        }

        // Reached with or without a result, after the preference commits above, so both broadcasts
        // follow the stored data.
        App.deepLinkPending = true
        LocalBroadcaster.getInstance(context).sendBroadcast(Intent("analyticsInfoReady"))
        LocalBroadcaster.getInstance(context).sendBroadcast(Intent("analyticsAppsflyerConversionReceived"))
    }

}
