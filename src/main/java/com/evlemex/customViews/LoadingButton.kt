/*
 * Wraps a button and a progress bar in one view, taking the label and background from the
 * buttonTitle and buttonBackground resource attributes. setLoading swaps the label for the spinner
 * and disables the button, then restores the label saved in buttonText when loading ends. Click
 * listeners set on this view go to the inner button.
 */
package com.evlemex.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.evlemex.R

class LoadingButton(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    val button: AppCompatButton
    val progressBar: ProgressBar

    var buttonText = ""

    init {
        LayoutInflater.from(context).inflate(
            R.layout.custom_loading_button,
            this
        )

        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progressBar)

        if (attrs != null) {
            val count = attrs.attributeCount
            if (count > 0) {
                val namespace = "http://schemas.android.com/apk/res-auto"
                val titleKey = "buttonTitle"
                // 0 means the attribute is missing or not a resource reference, and the layout's
                // own text stays.
                val buttonTitleId = attrs.getAttributeResourceValue(namespace, titleKey, 0)

                if (buttonTitleId != 0) {
                    val title = context.getString(buttonTitleId)
                    button.text = title
                    buttonText = title
                }

                val backgroundKey = "buttonBackground"
                val bgResId = attrs.getAttributeResourceValue(namespace, backgroundKey, 0)
                if (bgResId != 0) {
                    AppCompatResources.getDrawable(context, bgResId)?.let {
                        button.background = it
                    }
                }
            }
        }
    }

    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            // The label is saved before being cleared; two true calls in a row save the empty
            // text, so the label then comes back empty.
            buttonText = button.text.toString()
            button.text = ""
        } else button.text = buttonText

        button.isClickable = !loading
        button.isFocusable = !loading
        button.isEnabled = !loading
    }

    /**
     * Forwarded to the inner button, so the disabled state from setLoading also blocks these
     * clicks.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }

}
