/*
 * Shows a social login panel with an optional title from the titleText resource attribute. It
 * hides the facebook entry and gives the google entry a ViewClickHandler built from this box and
 * 3. setOnClickListener only stores an OnSocialLoginClickListener in onClickListener, which code
 * in the same module can read.
 */
package com.evlemex.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import callbacks.OnSocialLoginClickListener
import com.evlemex.R
import app.clicks.ViewClickHandler

class SocialLoginBox(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    internal var onClickListener: OnSocialLoginClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.social_login_div, this)

        if (attrs != null) {
            val count = attrs.attributeCount
            if (count > 0) {
                val namespace = "http://schemas.android.com/apk/res-auto"
                val textKey = "titleText"
                val textId = attrs.getAttributeResourceValue(namespace, textKey, 0)
                // 0 means the attribute is missing or not a resource reference, and the layout's
                // own title stays.
                if (textId != 0) {
                    val titleText = context.getString(textId)
                    findViewById<TextView>(R.id.title).text = titleText
                }
            }
        }

        findViewById<View>(R.id.facebook).visibility = GONE

        findViewById<View>(R.id.google).setOnClickListener(
            ViewClickHandler(
                this@SocialLoginBox,
                3
            )
        )
    }

    /**
     * An overload taking a different listener type, so it does not replace
     * View.setOnClickListener; nothing is attached to a view here.
     */
    fun setOnClickListener(onClickListener: OnSocialLoginClickListener?) {
        this.onClickListener = onClickListener

    }
}
