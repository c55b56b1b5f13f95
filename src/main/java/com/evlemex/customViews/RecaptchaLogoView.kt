/*
 * Shows a logo card whose children are wired to open, close and change-language click handlers and
 * to a layout listener, each given this view. slideTo moves the card sideways by setting
 * translationX, either at once or over 300 ms. While a timed slide runs, the animating flag makes
 * further timed slides return without effect.
 */
package com.evlemex.customViews

import app.login.SwitchClickListener
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import clicks.CloseClickListener
import com.evlemex.R
import handlers.LogoLayoutListener
import handlers.OpenClickListener
import androidx.cardview.widget.CardView

class RecaptchaLogoView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {
    var animating = false
    var translationOffset = 0

    init {
        // Keeps the inflated children in left-to-right order whatever the locale's direction.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR)

        LayoutInflater.from(context).inflate(R.layout.custom_recaptcha_logo, this)

        val recaptchaLogoLayout = findViewById<LinearLayout>(R.id.recaptcha_logo_layout)
        recaptchaLogoLayout.getViewTreeObserver().addOnGlobalLayoutListener(LogoLayoutListener(recaptchaLogoLayout, this))

        findViewById<android.view.View?>(R.id.open).setOnClickListener(OpenClickListener(this, 0))
        findViewById<android.view.View?>(R.id.close).setOnClickListener(CloseClickListener(this, 1))

        findViewById<android.view.View?>(R.id.change_languages).setOnClickListener(SwitchClickListener(this, 1));
    }

    public fun slideTo(offset: Int, animate: Boolean) {
        if (animate) {
            if (animating) return
            animating = true

            // A positive offset always animates from 0, so a card that is already shifted jumps
            // back first; zero or negative offsets animate from the current translation, so -50
            // goes from wherever the card is to -50.
            val animator: ObjectAnimator? = if (offset > 0) ObjectAnimator.ofFloat(this, "translationX", 0f, offset.toFloat())
            else ObjectAnimator.ofFloat(this, "translationX", offset.toFloat())
            animator!!.setDuration(300)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    animating = false
                }
            })
            animator.start()
        } else {
            // Unanimated moves skip the animating check.
            setTranslationX(offset.toFloat())
        }
    }

    companion object {
        const val DEFAULT_OFFSET = 0
    }
}
