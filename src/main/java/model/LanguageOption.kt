package model

/**
 * One language of the picker: its own name, the stored code, the locale tag sent to the server
 * and the URL path segment of the cabinet.
 */
data class LanguageOption(
    val name: String,
    val code: String,
    val localeTag: String,
    val pathSegment: String,
)
