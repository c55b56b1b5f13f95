/*
 * Holds the selectable UI languages and the user's chosen language code, which is saved in the
 * app's shared preferences under one key. getLocalizationCode picks the code to use in this order:
 * the stored value if it matches a listed code, then the device language if it is listed, then
 * English. getLocaleTag maps that code to a locale tag.
 */
package app.locale

import com.evlemex.App
import model.LanguageOption
import java.util.Locale

object LanguageManager {

    private const val LANG_CODE: String = "app_language";

    /**
     * Only this list is used to check codes and map them to tags; entries in extraLanguages are
     * matched by neither function.
     */
    @JvmField
    val languages: MutableList<LanguageOption> = mutableListOf(
        LanguageOption("English", "EN", "en", "en"),
        LanguageOption("Русский", "RU", "ru", "ru"),
        LanguageOption("Italiano", "IT", "it", "it"),
        LanguageOption("Français", "FR", "fr", "fr"),
        LanguageOption("Tiếng Việt", "VT", "vi", "vt"),
        LanguageOption("中文", "ZH", "ZH", "zh"),
        LanguageOption("한국어", "KO", "ko", "ko"),
        LanguageOption("Română", "RO", "ro", "ro"),
        LanguageOption("ελληνικά", "EL", "el", "el"),
        LanguageOption("Pilipinas", "FI", "phi", "fi"),
        LanguageOption("Português", "PT", "pt", "pt"),
        LanguageOption("Polski", "PL", "pl", "pl"),
        LanguageOption("Thai", "TH", "th", "th"),
        LanguageOption("العربية", "AR", "ar", "ar"),
        LanguageOption("Türkçe", "TR", "tr", "tr"),
        LanguageOption("فارسی", "FA", "fa", "fa"),
        LanguageOption("Hrvatski", "HR", "hr", "hr"),
        LanguageOption("বাংলা", "BN", "bn", "bn"),
        LanguageOption("Español", "ES", "es", "es"),
        LanguageOption("Indonesian", "IN", "in", "id"),
        LanguageOption("Deutsch", "DE", "de", "de"),
        LanguageOption("Malay", "MS", "ms", "ms"),
        LanguageOption("日本語", "JA", "ja", "ja"),
        LanguageOption("Српски", "SR", "sr", "sr"),
        LanguageOption("हिन्दी", "HI", "hi", "hi"),
        LanguageOption("Українська", "UK", "uk", "uk"),
    )

    @JvmField
    val extraLanguages: MutableList<LanguageOption> = mutableListOf(
        LanguageOption("Kiswahili", "SW", "sw", "sw"),
        LanguageOption("Кыргызча", "KY", "ky", "ky"),
        LanguageOption("Қазақша", "KK", "kk", "kk"),
        LanguageOption("Nederlands", "NL", "nl", "nl"),
    )

    /**
     * Read once when the object is first used. setLocalizationCode keeps it current, but
     * getLocalizationCode reads preferences directly and ignores this field.
     */
    @JvmField
    var localizationCode: String =
        App.sharedPreferences.getString(LANG_CODE, "") ?: ""

    @JvmField
    var cachedCode: String? = null

    fun getLocaleTag(): String {
            val code = getLocalizationCode()
            // Matches codes case-insensitively. A code with no match gives "en".
            val found = languages.find { it.code.equals(code, true) }
            return found?.localeTag ?: "en"
        }

    fun getLocalizationCode(): String {
        val raw = App.sharedPreferences.getString(LANG_CODE, "")
        if (!raw.isNullOrEmpty()) {
            // A stored code that is not in languages, for example one from extraLanguages, is
            // ignored and the device language is tried next.
            if (languages.any { it.code.equals(raw, true) }) {
                return raw
            }
        }

        // Compared case-insensitively as well. For example, device language "de" gives "de", while
        // "sw" is not in languages and gives "en".
        val systemLang = Locale.getDefault().language.ifEmpty { "en" }
        return if (languages.any { it.code.equals(systemLang, true) }) systemLang else "en"
    }

    /**
     * Stores the code as given, without checking it against either list.
     */
    fun setLocalizationCode(code: String) {
        localizationCode = code
        val edit = App.sharedPreferences.edit()
        edit.putString(LANG_CODE, code)
        // commit writes synchronously and blocks until the value is saved, unlike apply.
        edit.commit()
    }
}
