/*
 * Click handler for the reCAPTCHA badge: every click slides the badge to its translationOffset,
 * passing true to slideTo.
 */
package clicks

import android.view.View
import com.evlemex.customViews.RecaptchaLogoView

/** Slides the reCAPTCHA badge back, leaving only its logo in view (kind 1: the badge's close). */
class CloseClickListener(private val view: RecaptchaLogoView, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.slideTo(view.translationOffset, true)
    }
}
