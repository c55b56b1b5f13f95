/*
 * Lets a plain lambda act as a ClickableSpan; the clicked widget is ignored.
 */
package links

import android.text.style.ClickableSpan
import android.view.View

/** A clickable part of a text that runs [onClick]. */
class LinkClickSpan(private val onClick: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = onClick()
}
