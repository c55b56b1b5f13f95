/*
 * Shows the current language as a tappable title and, below it, a Flexbox of columns holding every
 * other language from LanguageManager. Tapping the title calls toggle, which either reveals the
 * list with a dropdown animation or hands off to collapse. The isAnimating flag is set and cleared
 * by the animation callbacks and makes both ignore taps while an animation runs. buildList fills
 * the list by collecting columnsFlow off the main thread and posting each emitted column to the
 * main thread. Choosing a language reports it to languageChangeListener and then closes the list
 * through toggle.
 */
package com.evlemex.customViews

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.LanguageChangeListener as OnLanguageChangeListener
import com.google.android.flexbox.FlexboxLayout
import com.evlemex.App
import com.evlemex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import app.locale.LanguageManager
import model.LanguageOption

class LanguagePickerFlexView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var languageChangeListener: OnLanguageChangeListener? = null

    /**
     * Set in onAnimationStart and cleared in onAnimationEnd of the show and hide animations, so it
     * is true only while one of them is running.
     */
    private var isAnimating: Boolean = false
    /**
     * Milliseconds; the arrow rotation uses 1.5 times this, so 120 * 1.5 = 180 ms.
     */
    private val baseDuration = 120

    // Columns are built in the background and attached to the list on the main thread
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val titleLanguage by lazy {
        findViewById<TextView>(R.id.title_language)
    }

    private val titleArrow by lazy {
        findViewById<ImageView>(R.id.title_arrow)
    }

    private val langList by lazy {
        findViewById<FlexboxLayout>(R.id.lang_list)
    }

    private val allLanguages by lazy {
        LanguageManager.languages
    }

    // Emits one column per step; languages other than the current one are spread over the columns in turn
    private val columnsFlow: Flow<LinearLayout> = flow {
        val inflater = LayoutInflater.from(context)
        val columnsSize = getColumnsSize()
        val currentCode = LanguageManager.localizationCode

        for (column in 1..columnsSize) {
            val linearLayout = LinearLayout(context)
            linearLayout.orientation = LinearLayout.VERTICAL

            // Recomputed for every column; only a language whose code equals the current code
            // exactly is left out.
            val filtered = allLanguages.filter { it.code != currentCode }
            for ((i, language) in filtered.withIndex()) {
                // A language at index i of the filtered list goes to column i % columnsSize + 1;
                // with 3 columns and 7 languages, indices 0, 3 and 6 fill column 1, indices 1 and
                // 4 fill column 2, and indices 2 and 5 fill column 3.
                if ((i % columnsSize + 1) == column) {
                    val view = inflater.inflate(R.layout.item_language, linearLayout, false)

                    view.setOnClickListener(LanguageClickListener(language = language))
                    view.findViewById<TextView>(R.id.text).text = language.name
                    linearLayout.addView(view)
                }
            }

            emit(linearLayout)
        }
    }

    init {
        LayoutInflater.from(context).inflate(
            R.layout.custom_language_picker,
            this
        )

        if (attrs != null) {
            val count = attrs.attributeCount
            if (count > 0) {
                val key = "titleGravity"
                val namespace = "http://schemas.android.com/apk/res-auto"

                // Reads titleGravity as an int that defaults to 2 when absent, so the title
                // container is centered by default; 0 gives START, 1 gives END, and any other
                // value leaves the layout's own gravity.
                when (attrs.getAttributeIntValue(namespace, key, 2)) {
                    0 -> {
                        val lp =
                            findViewById<LinearLayout>(R.id.title_container).layoutParams as LinearLayout.LayoutParams
                        lp.gravity = Gravity.START
                    }

                    1 -> {
                        val lp =
                            findViewById<LinearLayout>(R.id.title_container).layoutParams as LinearLayout.LayoutParams
                        lp.gravity = Gravity.END
                    }

                    2 -> {
                        val lp =
                            findViewById<LinearLayout>(R.id.title_container).layoutParams as LinearLayout.LayoutParams
                        lp.gravity = Gravity.CENTER
                    }
                }
            }
        }

        // Must follow the inflate above, since buildList and the lazy views look up children by
        // id.
        buildList()

        findViewById<LinearLayout>(R.id.title_container).setOnClickListener { toggle() }
    }

    fun toggle() {
        if (isLangListVisible()) collapse()
        else {
            // Opening is refused mid-animation; closing is guarded inside collapse.
            if (isAnimating) return

            // Made visible before the animation starts so the show animation can be seen.
            langList.visibility = View.VISIBLE

            // Reset to 0 and turned by -180 degrees, ending at -180.
            titleArrow.rotation = 0f
            titleArrow.animate().rotationBy(-180f).setDuration((baseDuration * 1.5).toInt().toLong()).start()

            val animation = AnimationUtils.loadAnimation(App.appContext, R.anim.dropdown_show)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    isAnimating = true
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isAnimating = false
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
            langList.startAnimation(animation)
        }
    }

    fun buildList() {
        // Clears old columns so a second call does not add another set.
        langList.removeAllViews()

        // Columns appear one by one after this method returns; the title below is set right away.
        scope.launch {
            columnsFlow.collect { column ->
                uiScope.launch {
                    langList.addView(column)
                }
            }
        }

        val currentCode = LanguageManager.localizationCode
        // Matches ignoring case; if no language has the current code, the title keeps its previous
        // text.
        allLanguages.find { it.code.equals(currentCode, true) }?.let {
            titleLanguage.text = it.name
        }

    }

    fun collapse() {
        if (isAnimating) return

        // Starts at 180 and turns by 180, ending at 360, which looks the same as the closed arrow
        // at 0.
        titleArrow.rotation = 180f
        titleArrow.animate().rotationBy(180f).setDuration((baseDuration * 1.5).toInt().toLong()).start()

        val animation = AnimationUtils.loadAnimation(App.appContext, R.anim.dropdown_hide)
        animation.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }

            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
                // Hidden only once the hide animation ends, so it plays out in full.
                langList.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        langList.startAnimation(animation)
    }

    fun isLangListVisible() = langList.visibility == View.VISIBLE

    fun setOnLanguageChangeListener(listener: OnLanguageChangeListener?) {
        this.languageChangeListener = listener
    }

    private fun getColumnsSize(): Int {
        // Read each time columnsFlow is collected, so a rebuild uses the current orientation: 4
        // columns in landscape, 3 otherwise.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 3
    }

    private inner class LanguageClickListener(private val language: LanguageOption) :
        OnClickListener {
        override fun onClick(v: View?) {
            // The listener is told first; toggle then closes the list, which is open while its
            // items can be clicked, unless an animation is still running.
            languageChangeListener?.onLanguageSelected(language)

            toggle()
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
