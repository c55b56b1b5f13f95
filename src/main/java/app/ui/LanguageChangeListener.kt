/*
 * The default onLanguageSelected stores the chosen code before recreating, because the new
 * activity reads the stored code. Implementers only supply recreateActivity.
 */
package app.ui

import app.locale.LanguageManager
import model.LanguageOption

/**
 * Told by LanguagePickerFlexView when the user picks a language: the code is stored, then the
 * screen recreates its activity, which MainActivity.attachBaseContext opens in the stored locale.
 */
interface LanguageChangeListener {
    fun recreateActivity()

    fun onLanguageSelected(language: LanguageOption) {
        LanguageManager.setLocalizationCode(language.code)
        recreateActivity()
    }
}
