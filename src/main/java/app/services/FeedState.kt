/*
 * Builds the cabinet's web addresses and reports the session state it uses. The host comes from
 * DynamicDomainProvider's callback, so webBase and pageUrl suspend until a host has been set.
 * Scheme and port come from the API setting.
 */
package app.services

import android.net.Uri
import app.account.AccountRepository
import app.account.LogoutRequest
import app.account.TokenLifetime
import app.analytics.AnalyticsTracker
import app.locale.LanguageManager
import codec.StringDecoder
import config.ApiConfig
import domain.repository.DynamicDomainProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The cabinet's address and session: the web base is the API setting with the current API host,
 * then the language segment; the analytics parameters go on every page; a native session hands
 * its token on.
 */
class FeedState(
    private val account: AccountRepository,
    private val analytics: AnalyticsTracker,
    private val domains: DynamicDomainProvider,
) {
    /**
     * Null until the domain provider reports its first host; each later report replaces it.
     */
    private val host = MutableStateFlow<String?>(null)

    init {
        domains.setActualDomain { host.value = it }
    }

    suspend fun webBase(): String {
        val api = Uri.parse(StringDecoder.decode(ApiConfig.API_URL))
        // A URL without an explicit port has port -1, and then no port segment is added.
        val port = if (api.port != -1) ":${api.port}" else ""
        return "${api.scheme}://${host.filterNotNull().first()}$port"
    }

    suspend fun pageUrl(path: String): String {
        val code = LanguageManager.getLocalizationCode()
        // Matches the stored code without regard to case; an unknown code falls back to the en
        // segment.
        val segment = LanguageManager.languages.firstOrNull { it.code.equals(code, true) }?.pathSegment ?: "en"
        return analytics.withAnalyticsParams("${webBase()}/$segment/$path")
    }

    /** The token of a native session; none for web-only sessions, whose login is the cabinet's own. */
    fun sessionToken(): String? {
        if (!account.isSignedIn) return null
        return when (account.getTokenLifetime()) {
            TokenLifetime.LEGACY, TokenLifetime.FORCE_WEBVIEW -> null
            else -> account.getPassword()
        }
    }

    fun signOut() = account.removeAccounts(LogoutRequest())
}
