/*
 * Parses incoming deep link URLs into in-app paths and captures campaign attribution parameters
 * from them. handleDeepLink runs both steps in order. First captureUtmParams fills campaignParams,
 * which AnalyticsTracker.logEvent needs. Then extractDeepLink turns the URL into a path that
 * openDeepLink stores for the cabinet.
 */
package app.deeplink

import android.os.Bundle
import androidx.core.net.toUri
import app.auth.WebViewModel
import java.util.regex.Pattern

object DeepLinkUtils2 : DeepLinkState() {
    var savedLink: String? = null
    var campaignParams: Bundle? = null
    val deepLinkSchemes = setOf("exampleapp://app")
    var linkFlagOne = false
    var linkFlagTwo = false

    /** Set when a deep link waits to be opened in the cabinet; the same flag as [deferredPending]. */
    var pending by this::deferredPending

    /** Stores a link for the cabinet to open as its first page, normalized (see [normalizeDeepLink]). */
    fun openDeepLink(link: String) {
        normalizeDeepLink(link)
        fromDeepLink = true
    }

    /** Handles a full deep link URL as an opening intent does: its UTM parameters, then its page. */
    fun handleDeepLink(url: String) {
        captureUtmParams(url)
        // When no path can be extracted, the whole URL is stored as given.
        openDeepLink(extractDeepLink(url) ?: url)
    }

    fun extractDeepLink(url: String?): String? {
        if (url == null) return null

        if (isDeepLink(url)) {
            // Relative paths are already in-app links and are returned unchanged.
            if (url.startsWith("/")) return url

            val uri = url.toUri()
            val queryParamKeys = listOf("deep_link_value", "af_dp")
            for (key in queryParamKeys) {
                val valueFromQuery = uri.getQueryParameter(key)
                if (valueFromQuery != null) {
                    return valueFromQuery.let { v ->
                        deepLinkSchemes.fold(v) { acc, scheme ->
                            if (acc.startsWith(scheme)) acc.replace(scheme, "") else acc
                        }
                    }
                }
            }

            val path = uri.path
            val query = uri.query

            // Fragment anchor ("#..."), taken from the raw string
            val fragmentMatcher = Pattern.compile("(#([^?]+))").matcher(url)
            val fragment = if (fragmentMatcher.find()) fragmentMatcher.group(1) else null

            return buildString {
                if (!path.isNullOrEmpty() && !query.isNullOrEmpty()) append("$path?$query")
                else if (!path.isNullOrEmpty()) append(path)
                if (!isNullOrEmpty() && !fragment.isNullOrEmpty()) append(fragment)
            }.ifEmpty { null }
        }
        return null
    }

    /**
     * Checks, in this order, for a known scheme prefix, a leading slash, then a deep_link_value or
     * af_dp query parameter.
     */
    fun isDeepLink(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        if (deepLinkSchemes.any(url::startsWith)) return true
        if (url.startsWith("/")) return true

        val uri = url.toUri()
        return uri.getQueryParameter("deep_link_value") != null || uri.getQueryParameter("af_dp") != null
    }

    fun captureUtmParams(url: String?) {
        val current = campaignParams
        // Campaign parameters are captured only once, because a non-empty campaignParams bundle
        // makes later calls return early.
        if (url.isNullOrEmpty() || (current != null && !current.isEmpty)) return

        // Blank values and the literal strings null, undefined and none, in any case, count as
        // absent.
        fun String.isInvalid(): Boolean =
            isBlank() || equals("null", true) || equals("undefined", true) || equals("none", true)

        fun String.takeIfValid(): String? = if (isInvalid()) null else this

        val params = Bundle()

        // Later keys overwrite earlier ones, so utm_source beats pid, which beats media_source;
        // the loops below work the same way.
        for (key in listOf("media_source", "pid", "utm_source")) {
            findQueryParam(url, key)
                ?.takeIfValid()
                ?.let { params.putString("utm_source", it) }
        }

        for (key in listOf("campaign", "c", "utm_campaign")) {
            findQueryParam(url, key)?.takeIfValid()?.let { params.putString("utm_campaign", it) }
        }

        for (key in listOf("af_cost_model", "utm_medium")) {
            findQueryParam(url, key)?.takeIfValid()?.let { params.putString("utm_medium", it) }
        }

        for (key in listOf("af_keywords", "utm_term")) {
            findQueryParam(url, key)?.takeIfValid()?.let { params.putString("utm_term", it) }
        }

        // utm_content: соединяем подходящие параметры через разделитель
        val contentParts = StringBuilder()
        // Valid values are joined in key order, so af_adset=A and utm_content=C give "A||C".
        for (key in listOf("af_adset", "af_ad", "utm_content")) {
            val value = findQueryParam(url, key)?.takeIfValid() ?: continue
            if (contentParts.isNotEmpty()) contentParts.append("||")
            contentParts.append(value)
        }
        contentParts.toString().takeIfValid()?.let {
            params.putString("utm_content", contentParts.toString())
        }

        // The raw URL is split into 100-character chunks: a 250-character URL gives
        // full_deeplink_part1 to full_deeplink_part3, and the last part holds 50 characters.
        url.chunked(100).forEachIndexed { index, part ->
            params.putString("full_deeplink_part${index + 1}", part)
        }

        campaignParams = params
    }


    fun findQueryParam(url: String, key: String): String? {
        // The key goes into the regex unescaped, the first match wins, and the value is returned
        // as it appears in the URL, without percent-decoding.
        val matcher = Pattern.compile("[?&]$key=([^&]+)").matcher(url)
        return if (matcher.find()) matcher.group(1) else null
    }
}

/**
 * Opens in the cabinet the deferred deep link that [AppsFlyerListener] stored, unless the cabinet's
 * first page load has opened it already (which clears fromDeepLink).
 */
fun handleDeferredDeepLink(viewModel: WebViewModel) {
    if (!DeepLinkUtils.fromDeepLink) return
    // The flag is cleared before the page opens, so a repeated call does nothing.
    DeepLinkUtils.fromDeepLink = false
    DeepLinkUtils.deepLink?.let { viewModel.openPage(it) }
}
