/*
 * Builds one spannable line whose last piece is the link and makes only that piece clickable.
 */
package underline

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import links.LinkClickSpan
import textspan.ClickableText

/**
 * Shows [text], [separator] and the underlined, clickable [link] one after another (empty parts
 * left out, the others joined by spaces).
 */
fun TextView.setUnderlinedText(text: String, separator: String, link: ClickableText) {
    val full = listOf(text, separator, link.text).filter { it.isNotEmpty() }.joinToString(" ")
    // The link always comes last, so its start is counted back from the end. For example, "Read",
    // "the" and "terms" give "Read the terms", 14 characters, so the start is 14 − 5 = 9,
    // whichever earlier parts were empty.
    val start = full.length - link.text.length
    val spannable = SpannableString(full)
    spannable.setSpan(LinkClickSpan(link.onClick), start, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    setText(spannable)
    // Without LinkMovementMethod the TextView would not pass taps to the span.
    movementMethod = LinkMovementMethod.getInstance()
}
