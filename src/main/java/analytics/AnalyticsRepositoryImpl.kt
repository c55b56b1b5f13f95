/*
 * Sends analytics and install events through AnalyticsApi and folds each response into a
 * LoginResult, and gathers attribution values into an ordered map that is used for URL query
 * strings and for getParams. buildParams reads the AppsFlyer id, the app instance id, query-style
 * strings stored in shared preferences, the current deep link and the advertising id.
 * withAnalyticsParams encodes that map onto a URL. identifyUser sets the shared ConsentState and
 * DeviceRegistry flags while identifying the user with CustomerIO and AppsFlyer.
 */
package analytics

import android.content.Context
import app.deeplink.AnalyticsTracker as AppIdentifiers
import app.deeplink.DeepLinkUtils
import app.deeplink.DeviceRegistry
import app.ui2.UrlUtils
import auth.AnalyticsApi
import app.consent.ConsentState
import app.analytics.AnalyticsTracker
import app.login.LoginResult
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.evlemex.App
import com.evlemex.core_network.data.dto.AnalyticsErrorDto
import com.evlemex.core_network.data.dto.AnalyticsSuccessDto
import com.evlemex.core_network.data.dto.InstallEventErrorDto
import com.evlemex.core_network.data.dto.InstallEventSuccessDto
import remote.ResponseMapper
import app.api.ApiError
import io.customer.sdk.CustomerIO

class AnalyticsRepositoryImpl(
    private val context: Context,
    private val network: AnalyticsApi
) : AnalyticsTracker {
    public override suspend fun sendAnalytics(
        jsonPayload: String,
        headers: Map<String, String>
    ): LoginResult<Unit, ApiError> {
        val response = network.sendAnalytics(jsonPayload, headers)

        return if (response.isSuccess) {
            // A successful transport with code 0 is the only success; any other code becomes a
            // failure built from the success body's message and code, which are null when the body
            // is absent.
            if (response.code == 0) {
                LoginResult.RegisterSuccess(Unit)
            } else {
                val body = response.body as AnalyticsSuccessDto?
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(body?.message, body?.code)
                )
            }
        } else {
            val errorBody = response.error
            // Without an error body, ResponseMapper derives the ApiError from the response itself.
            if (errorBody != null) {
                val errorDto = errorBody as AnalyticsErrorDto
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(errorDto.message, errorDto.code)
                )
            } else {
                LoginResult.RegisterFailure(ResponseMapper.toApiError(response))
            }
        }
    }

    public override suspend fun sendInstallEvent(
        installerPackage: String,
        jsonBody: String,
        authorization: String
    ): LoginResult<Unit, ApiError> {
        val response = network.sendInstallEvent(installerPackage, jsonBody, authorization)

        return if (response.isSuccess) {
            // Same mapping as sendAnalytics, but with the install-event DTO types.
            if (response.code == 0) {
                LoginResult.RegisterSuccess(Unit)
            } else {
                val body = response.body as InstallEventSuccessDto?
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(body?.message, body?.code)
                )
            }
        } else {
            val errorBody = response.error
            if (errorBody != null) {
                val errorDto = errorBody as InstallEventErrorDto
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(errorDto.message, errorDto.code)
                )
            } else {
                LoginResult.RegisterFailure(ResponseMapper.toApiError(response))
            }
        }
    }

    public override fun withAnalyticsParams(url: String): String {
        val queryParams = this.buildParams().entries.joinToString(
            separator = "&",
            transform = QueryEntryFormatter()
        )
        val separator = if (url.contains("?")) "&" else "?"
        return url + separator + queryParams
    }

    public override fun identifyUser(email: String, customerUserId: String?) {
        ConsentState.isIdentified = true
        CustomerIO.instance().identify(email)

        val currentToken = AppIdentifiers.fcmToken
        // The token is registered only while DeviceRegistry.tokenRegistered is false, so
        // identifying the user again does not register it a second time.
        if (currentToken != null && !DeviceRegistry.tokenRegistered) {
            CustomerIO.instance().registerDeviceToken(currentToken)
            DeviceRegistry.tokenRegistered = true
        }

        if (customerUserId != null) {
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, App.appContext)
        }
    }

    public override fun getParams(): Map<String, String> {
        return this.buildParams()
    }

    public override fun getAdvertisingId(): String {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // Limited ad tracking, a null id and any thrown exception all yield "0".
            if (adInfo.isLimitAdTrackingEnabled) "0" else adInfo.id ?: "0"
        } catch (e: Exception) {
            "0"
        }
    }

    fun buildParams(): Map<String, String> {
        val params = linkedMapOf<String, String>()

        var appsflyerId: String? = AppsFlyerLib.getInstance().getAppsFlyerUID(context) ?: ""
        // An empty AppsFlyer UID is treated like a missing one and left out.
        appsflyerId = if (appsflyerId.orEmpty().length > 0) appsflyerId else null
        if (appsflyerId != null) {
            params["appsflyer_id"] = appsflyerId
        }

        val instanceId = AppIdentifiers.appInstanceId
        val finalInstanceId = if (instanceId.length > 0) instanceId else null
        if (finalInstanceId != null) {
            params["app_instance_id"] = finalInstanceId
        }

        // Entries parsed from the stored strings overwrite earlier keys, so URL info wins over UTM
        // labels with the same key; the linked map keeps first-insertion order for the query
        // string.
        val utmLabels = App.sharedPreferences
            .getString("apfl_utm_labels", "")
        if (utmLabels != null) {
            UrlUtils.parseQueryParams(utmLabels)?.let { params.putAll(it) }
        }

        val urlInfo = App.sharedPreferences.getString("apfl_url_info", "")
        if (urlInfo != null) {
            UrlUtils.parseQueryParams(urlInfo)?.let { params.putAll(it) }
        }

        DeepLinkUtils.deepLink?.let {
            params["deep_link_value"] = it
        }

        // Because gaid is set last, it always appears and overrides any gaid from the stored
        // strings, so the map is never empty.
        params["gaid"] = this.getAdvertisingId()
        return params.toMap()
    }
}
