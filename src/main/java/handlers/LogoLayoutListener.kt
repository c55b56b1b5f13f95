/*
 * Collapses the badge down to its logo after the first layout pass that gives it a width.
 */
package handlers

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.evlemex.R
import com.evlemex.customViews.RecaptchaLogoView

/**
 * Once the badge is laid out, measures how far it slides to hide all but its logo and puts it
 * there; then removes itself.
 */
class LogoLayoutListener(
    private val layout: LinearLayout,
    private val view: RecaptchaLogoView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A zero width means the badge has not been measured yet, so the listener stays registered
        // for the next layout pass.
        if (layout.width == 0) return
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Example: a 200 px wide layout whose open part is 48 px gets offset 152, which leaves the
        // 48 px part in view.
        view.translationOffset = layout.width - layout.findViewById<View>(R.id.open).width
        view.slideTo(view.translationOffset, false)
    }
}
