/*
 * Pairs with LogoLayoutListener: that one slides the badge to its measured offset, and this one
 * slides it back to the default.
 */
package handlers

import android.view.View
import com.evlemex.customViews.RecaptchaLogoView

/** Slides the reCAPTCHA badge fully into view (kind 0: the badge's logo). */
class OpenClickListener(private val view: RecaptchaLogoView, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.slideTo(RecaptchaLogoView.DEFAULT_OFFSET, true)
    }
}
