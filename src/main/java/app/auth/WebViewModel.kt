/*
 * Turns cabinet paths into full page addresses, logs each one and queues it for the web view
 * activity. Web base, session token and sign-out are all delegated to FeedState.
 */
package app.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.RepositoryReader
import app.services.FeedState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * View model of [com.evlemex.activities.WebViewActivity]: hands it the cabinet pages to load and the
 * session that reaches the cabinet.
 */
class WebViewModel(
    private val feedState: FeedState,
    private val reader: RepositoryReader,
) : ViewModel() {

    /**
     * An unlimited channel keeps every requested page in order even while nothing collects, and
     * receiveAsFlow hands each address to one collector only.
     */
    private val _pageUrl = Channel<String>(Channel.UNLIMITED)
    /** Full addresses of the pages the activity loads, in order. */
    val pageUrl: Flow<String> = _pageUrl.receiveAsFlow()

    /** Opens the cabinet page at [path] (relative to the language segment). */
    fun openPage(path: String) {
        viewModelScope.launch {
            // Resolved inside the coroutine because the address comes from a suspending call;
            // several openPage calls may resolve concurrently.
            val url = feedState.pageUrl(path)
            reader.log("open $url")
            _pageUrl.send(url)
        }
    }

    suspend fun webBase(): String = feedState.webBase()

    /**
     * Null when there is no token; for example, token abc gives the cookie session=abc.
     */
    fun sessionCookie(): String? = feedState.sessionToken()?.let { "$SESSION_COOKIE=$it" }

    fun signOut() = feedState.signOut()

    companion object {
        /** Name of the cookie that carries the session token to the cabinet. */
        const val SESSION_COOKIE = "session"
    }
}
