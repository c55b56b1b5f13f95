package app.deeplink

import androidx.core.net.toUri
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

/**
 * Centralized DeepLink and UTM data utility.
 *
 * Provides access to deep link data and UTM parameters throughout the app.
 */
open class DeepLinkState {

    /**
     * Current deep link string (normalized).
     */
    @JvmField
    var deepLink: String? = null

    /**
     * Helper flag indicating deep link origin.
     */
    @JvmField
    var fromDeepLink: Boolean = false

    /**
     * UTM parameters map (normalized).
     */
    @JvmField
    var utmParams: HashMap<String, String>? = null

    /**
     * Pending flag indicating deep link processing.
     */
    @JvmField
    var deferredPending: Boolean = false

    /**
     * Decodes percent-encoded deep links, rewrites OneLink URLs into a deposit path
     * with their query parameters and stores the result.
     */
    fun normalizeDeepLink(raw: String) {
        var s = raw
        val pattern = java.util.regex.Pattern.compile("%[0-9a-fA-F]{2}")

        // Decodes only when a %XX escape is present, so a plain link keeps any literal '+' instead
        // of URLDecoder turning it into a space. Only one pass is made, so a double-encoded link
        // stays partly encoded.
        if (pattern.matcher(s).find()) {
            try {
                // UTF-8 is a required charset on Java platforms. If this ever throws, s still
                // holds raw.
                s = URLDecoder.decode(s, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // Keep original
            } catch (e: IllegalArgumentException) {
                // a '%' that starts no escape: keep original
            }
        }

        // This is a substring match anywhere in the string, not a host comparison.
        if (s.contains("alpha.link.example") || s.contains("beta.link.example")) {
            val u = s.toUri()
            val queryParams = u.queryParameterNames
            var result = "deposit"

            if (queryParams.isNotEmpty()) {
                for (key in queryParams) {
                    val value = u.getQueryParameter(key)
                    if (!value.isNullOrEmpty()) {
                        val separator = if (result.contains("?")) "&" else "?"
                        result += "$separator$key=$value"
                    }
                }
            }

            s = result
        }

        // Always assigns a non-null value, even when nothing was decoded or rewritten.
        this.deepLink = s
    }

    /**
     * Validates value is not null, empty, or placeholder.
     */
    fun isUsableValue(v: String?): Boolean {
        // Whitespace-only values and the placeholders "null", "undefined" and "none" are rejected,
        // ignoring case.
        return !v.isNullOrBlank()
                && !v.equals("null", ignoreCase = true)
                && !v.equals("undefined", ignoreCase = true)
                && !v.equals("none", ignoreCase = true)
    }

}

/** DeepLinkUtils and DeepLinkUtils2 are one object, which holds the state above; callers use both names. */
typealias DeepLinkUtils = DeepLinkUtils2
