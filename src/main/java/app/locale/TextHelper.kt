/*
 * Small text utilities: HTML-to-Spanned conversion across API levels, plus null-tolerant email and
 * length checks on trimmed input.
 */
package app.locale

import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Patterns

object TextHelper {
    fun fromHtmlCompat(text: String?): Spanned {
        // Null or empty input returns an empty span and never reaches Html.
        if (text == null || text.isEmpty()) {
            return SpannableStringBuilder("")
        }

        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }

    fun isValidEmail(target: String?): Boolean {
        return if (target == null) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target.trim()).matches()
        }
    }

    fun isLongText(target: String?): Boolean {
        return if (target == null) {
            false
        } else {
            // Trimmed length must be over 24: 25 characters counts as long, 24 does not.
            target.trim().length > 24
        }
    }

    fun isShortText(target: String?): Boolean {
        return if (target == null) {
            false
        } else {
            // Trimmed length must be under 6, so "  abc " (length 3) is short. Null is never
            // short.
            target.trim().length < 6;
        }
    }
}
