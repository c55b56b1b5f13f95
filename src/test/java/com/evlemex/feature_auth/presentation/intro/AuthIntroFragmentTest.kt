/*
 * Tests the welcome screen MainActivity opens on: its texts and guest buttons, navigation to login
 * and back, and the language picker that stores a choice and recreates the activity in that
 * locale. Waiting here advances the main looper clock 500 ms at a time. That step is passed into
 * launchMain as its settle step and into testing.waitFor for polling.
 */
package com.evlemex.feature_auth.presentation.intro

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.locale.LanguageManager
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.customViews.LanguagePickerFlexView
import com.google.android.flexbox.FlexboxLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale
import testing.StubBackendRule
import testing.launchMain

@RunWith(RobolectricTestRunner::class)
class AuthIntroFragmentTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun resetLanguage() {
        // LanguageManager is a process-wide object: the next test starts with no language chosen.
        LanguageManager.localizationCode = ""
        // The default Locale is put back to English as well, so a locale set during a test doesn't
        // carry into the next.
        Locale.setDefault(Locale.ENGLISH)
    }

    private fun launch(): ActivityController<MainActivity> = launchMain(settle = ::idle)

    /**
     * Advances the main looper's clock by 500 ms, which runs delayed work that falls due and not
     * only what is ready now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Polls condition through testing.waitFor, with this file's idle as the step between checks.
     */
    private fun waitFor(condition: () -> Boolean) = testing.waitFor(::idle, condition)

    private fun MainActivity.destination(): Int? =
        (supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment).navController.currentDestination?.id

    private fun MainActivity.picker() = findViewById<LanguagePickerFlexView>(R.id.language_picker_custom)

    /**
     * The list is a FlexboxLayout of LinearLayout columns. Names are read column by column from
     * each item's R.id.text, in display order.
     */
    private fun LanguagePickerFlexView.listedLanguages(): List<String> {
        val list = findViewById<FlexboxLayout>(R.id.lang_list)
        return (0 until list.childCount).flatMap { index ->
            val column = list.getChildAt(index) as LinearLayout
            (0 until column.childCount).map { column.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() }
        }
    }

    private fun clickLink(view: TextView) {
        val text = view.text as Spanned
        // single() demands exactly one ClickableSpan in the text. It is fired directly on the
        // view, then the looper is advanced so navigation can finish.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(view)
        idle()
    }

    @Test
    fun introShowsItsTextsAndLeadsToLogin() {
        val activity = launch().get()
        assertEquals(R.id.screenWelcome, activity.destination())
        val title = activity.findViewById<TextView>(R.id.already_registered_title)
        assertEquals("Already have an account? Log in", title.text.toString())

        val omniButtons = activity.findViewById<View>(R.id.omni_buttons)
        assertEquals(View.GONE, omniButtons.visibility)
        // The guest button shows the omni_buttons group, which starts hidden.
        activity.findViewById<View>(R.id.as_guest_btn).performClick()
        assertEquals(View.VISIBLE, omniButtons.visibility)

        activity.findViewById<View>(R.id.already_have_account).performClick()
        idle()
        assertEquals(R.id.detailsFragment, activity.destination())

        // Back from login returns to the welcome screen. The link inside the title then leads to
        // the same login destination as the button.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.screenWelcome, activity.destination())

        clickLink(activity.findViewById(R.id.already_registered_title))
        assertEquals(R.id.detailsFragment, activity.destination())
    }

    @Test
    fun pickingALanguageStoresItAndRecreatesTheActivityInThatLocale() {
        val controller = launch()
        var activity = controller.get()
        val picker = activity.picker()

        // No language chosen yet: the picker lists them all.
        picker.findViewById<View>(R.id.title_container).performClick()
        // The list fills after the click, so its size is polled until it matches every language
        // LanguageManager knows.
        waitFor { picker.listedLanguages().size == LanguageManager.languages.size }
        assertTrue(picker.isLangListVisible())
        assertTrue("Русский" in picker.listedLanguages())

        // Back closes the open picker first and stays on the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(picker.isLangListVisible())
        assertEquals(R.id.screenWelcome, activity.destination())

        picker.findViewById<View>(R.id.title_container).performClick()
        idle()
        val list = picker.findViewById<FlexboxLayout>(R.id.lang_list)
        // Finds the single item reading Русский across all columns. single() throws if it is
        // missing or appears twice.
        val russian = (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .flatMap { column -> (0 until column.childCount).map { column.getChildAt(it) } }
            .single { it.findViewById<TextView>(R.id.text).text == "Русский" }
        russian.performClick()
        idle()

        // The stored code is upper case, while the recreated activity's configuration has the
        // lower-case language.
        assertEquals("RU", App.sharedPreferences.getString("app_language", null))
        // controller.get() is read again because choosing a language recreates the activity, and
        // the earlier instance is no longer the shown one.
        activity = controller.get()
        assertEquals("ru", activity.resources.configuration.locales[0].language)
        val recreated = activity.picker()
        assertEquals("Русский", recreated.findViewById<TextView>(R.id.title_language).text.toString())
        // Opened again, it lists the other languages.
        recreated.findViewById<View>(R.id.title_container).performClick()
        // The chosen language is left out, so the list holds one fewer: every language whose code
        // isn't RU.
        waitFor { recreated.listedLanguages().size == LanguageManager.languages.count { it.code != "RU" } }
        assertFalse("Русский" in recreated.listedLanguages())
    }
}
