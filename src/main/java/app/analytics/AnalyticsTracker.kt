/*
 * Declares the analytics contract: sending payloads and install events, each returning a
 * LoginResult with an ApiError on failure, plus URL decoration, user identification, the parameter
 * map and the advertising ID.
 */
package app.analytics

import app.api.ApiError
import app.login.LoginResult

/** Analytics parameters sent with each request, the analytics and install-event requests, and user identity. */
interface AnalyticsTracker {
    suspend fun sendAnalytics(jsonPayload: String, headers: Map<String, String>): LoginResult<Unit, ApiError>

    suspend fun sendInstallEvent(installerPackage: String, jsonBody: String, authorization: String): LoginResult<Unit, ApiError>

    fun withAnalyticsParams(url: String): String

    /** Identifies the signed-in user ([externalClientId]: the e-mail) to Customer.io and AppsFlyer. */
    fun identifyUser(externalClientId: String, internalClientId: String?)

    fun getParams(): Map<String, String>

    fun getAdvertisingId(): String
}
