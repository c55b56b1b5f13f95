/*
 * Builds a two-button consent dialog for WebViewActivity entirely in code. Its text and resources
 * are resolved through a context whose configuration carries the app's chosen language rather than
 * the activity's own. The view tree is a vertical LinearLayout holding a title, a body text and a
 * horizontal row of two equal-width clickable FrameLayouts, each wrapping a centred label. Both
 * click listeners receive a Ref.ObjectRef that is still empty when they are built. It is filled
 * with the AlertDialog only after create(), so the listeners can use the dialog only at click
 * time.
 */
package app.ui3

import app.auth.FileOpener
import app.click.DialogClickListener
import androidx.core.content.ContextCompat as LocalizationContext
import androidx.appcompat.content.res.AppCompatResources as DrawableResources
import androidx.core.content.res.ResourcesCompat as FontResources
import app.locale.LanguageManager
import app.locale.LocaleDimens
import androidx.appcompat.widget.AppCompatTextView as ConsentTextView
import com.evlemex.activities.WebViewActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import java.util.Locale

fun WebViewActivity.createConsentDialog(onOpen: FileOpener): Dialog {
    // Uses LanguageManager.cachedCode when it is set and calls getLocalizationCode() only when the
    // cache is null.
    val locale = Locale(LanguageManager.cachedCode ?: LanguageManager.getLocalizationCode())
    // Copies the activity configuration so that setting the locale changes only the derived
    // context and leaves the activity's resources untouched. Views and strings below use
    // localizedContext, while the builder is still given the activity itself.
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    val localizedContext = createConfigurationContext(config)

    val builder = AlertDialog.Builder(this, 2131951910)
    // Starts empty because the dialog does not exist yet when the listeners that need it are
    // built.
    val dialogHolder = Ref.ObjectRef<AlertDialog>()

    val outer = LinearLayout(localizedContext)
    outer.id = View.generateViewId()
    outer.orientation = LinearLayout.VERTICAL
    outer.layoutParams = LinearLayout.LayoutParams(-1, -1)
    outer.setPaddingRelative(LocaleDimens.dp(24f), LocaleDimens.dp(22f), LocaleDimens.dp(24f), LocaleDimens.dp(22f))
    outer.gravity = 8388611

    val titleView = ConsentTextView(localizedContext, null)
    titleView.includeFontPadding = true
    titleView.typeface = FontResources.getFont(localizedContext, 2131230723)
    titleView.setTextSize(2, 18f)
    titleView.id = View.generateViewId()
    titleView.layoutParams = LinearLayout.LayoutParams(-1, -2)
    // Cache the display density on first use
    if (LocaleDimens.density < 0.0f) {
        LocaleDimens.density = Resources.getSystem().displayMetrics.density
    }
    // A negative density means it has not been read yet. With a density of 2.0, this bottom
    // padding is 2.0 * 16 = 32 px, and the body below gets 2.0 * 20 = 40 px. These two paddings
    // are computed from density here, while the others go through LocaleDimens.dp.
    titleView.setPaddingRelative(0, 0, 0, (LocaleDimens.density * 16f).toInt())
    titleView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    titleView.gravity = 8388611
    titleView.setTextColor(LocalizationContext.getColor(localizedContext, 2131034942))
    titleView.text = localizedContext.getString(2131886178)
    outer.addView(titleView)

    val bodyView = ConsentTextView(localizedContext, null)
    bodyView.includeFontPadding = true
    bodyView.typeface = FontResources.getFont(localizedContext, 2131230721)
    bodyView.setTextSize(2, 14f)
    bodyView.letterSpacing = 0.02f
    bodyView.id = View.generateViewId()
    bodyView.layoutParams = LinearLayout.LayoutParams(-1, -2)
    if (LocaleDimens.density < 0.0f) {
        LocaleDimens.density = Resources.getSystem().displayMetrics.density
    }
    bodyView.setPaddingRelative(0, 0, 0, (LocaleDimens.density * 20f).toInt())
    bodyView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    bodyView.gravity = 8388611
    bodyView.setTextColor(LocalizationContext.getColor(localizedContext, 2131034173))
    bodyView.text = localizedContext.getString(2131886329)
    outer.addView(bodyView)

    val buttonRow = LinearLayout(localizedContext)
    buttonRow.id = View.generateViewId()
    buttonRow.orientation = LinearLayout.HORIZONTAL
    buttonRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
    buttonRow.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    buttonRow.gravity = 8388611

    val declineContainer = FrameLayout(localizedContext)
    declineContainer.id = View.generateViewId()
    // Width 0 with weight 1 on both buttons splits the row's leftover width equally, after the
    // decline button's end margin is taken out. For example, in a 300 px row with a 40 px margin,
    // each button gets (300 - 40) / 2 = 130 px.
    val declineLp = LinearLayout.LayoutParams(0, -2)
    declineLp.weight = 1.0f
    declineLp.marginEnd = LocaleDimens.dp(20f)
    declineContainer.layoutParams = declineLp
    declineContainer.setPaddingRelative(0, 0, 0, 0)
    declineContainer.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    declineContainer.background = DrawableResources.getDrawable(localizedContext, 2131165498)
    declineContainer.isClickable = true
    declineContainer.isFocusable = true

    val declineText = ConsentTextView(localizedContext, null)
    declineText.includeFontPadding = true
    declineText.typeface = FontResources.getFont(localizedContext, 2131230723)
    declineText.setTextSize(2, 14f)
    declineText.letterSpacing = 0.02f
    declineText.id = View.generateViewId()
    declineText.layoutParams = LinearLayout.LayoutParams(-1, -2)
    declineText.setPaddingRelative(LocaleDimens.dp(16f), LocaleDimens.dp(8f), LocaleDimens.dp(16f), LocaleDimens.dp(8f))
    declineText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    declineText.gravity = 17
    declineText.setTextColor(LocalizationContext.getColor(localizedContext, 2131034942))
    declineText.text = localizedContext.getString(2131886122)
    declineContainer.addView(declineText)
    // DialogClickListener receives the same holder, which is still empty at this point.
    declineContainer.setOnClickListener(DialogClickListener(dialogHolder, 6))
    buttonRow.addView(declineContainer)

    val acceptContainer = FrameLayout(localizedContext)
    acceptContainer.id = View.generateViewId()
    val acceptLp = LinearLayout.LayoutParams(0, -2)
    acceptLp.weight = 1.0f
    acceptContainer.layoutParams = acceptLp
    acceptContainer.setPaddingRelative(0, 0, 0, 0)
    acceptContainer.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    acceptContainer.background = DrawableResources.getDrawable(localizedContext, 2131165514)
    acceptContainer.isClickable = true
    acceptContainer.isFocusable = true

    val acceptText = ConsentTextView(localizedContext, null)
    acceptText.includeFontPadding = true
    acceptText.typeface = FontResources.getFont(localizedContext, 2131230723)
    acceptText.setTextSize(2, 14f)
    acceptText.letterSpacing = 0.02f
    acceptText.id = View.generateViewId()
    acceptText.layoutParams = LinearLayout.LayoutParams(-1, -2)
    acceptText.setPaddingRelative(LocaleDimens.dp(16f), LocaleDimens.dp(8f), LocaleDimens.dp(16f), LocaleDimens.dp(8f))
    acceptText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    acceptText.gravity = 17
    acceptText.setTextColor(LocalizationContext.getColor(localizedContext, 2131034942))
    acceptText.text = localizedContext.getString(2131886328)
    acceptContainer.addView(acceptText)
    // Tapping this button calls onOpen with DialogAction(dialogHolder, 1) through
    // ConfirmClickListener. Building the dialog does not call onOpen.
    acceptContainer.setOnClickListener(ConfirmClickListener(onOpen, dialogHolder))
    buttonRow.addView(acceptContainer)

    outer.addView(buttonRow)
    builder.setView(outer)
    val alertDialog = builder.create()
    // Must be set before any button is clicked, because both listeners reach the dialog only
    // through this holder.
    dialogHolder.element = alertDialog
    return alertDialog
}
