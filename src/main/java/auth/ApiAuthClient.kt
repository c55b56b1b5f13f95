/*
 * Wraps the Retrofit AuthApi. Each call turns the JSON string into an application/json body and
 * runs the request through a new ApiCaller, which is given Moshi and the error DTO class.
 */
package auth

import com.evlemex.core_network.data.dto.AnalyticsErrorDto
import com.evlemex.core_network.data.dto.AnalyticsSuccessDto
import com.evlemex.core_network.data.dto.InstallEventErrorDto
import com.evlemex.core_network.data.dto.InstallEventSuccessDto
import com.squareup.moshi.Moshi
import network.ApiCaller
import network.ApiResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** AnalyticsApi over [AuthApi]; a request that throws (cancellation included) gives a no-answer ApiResponse. */
class ApiAuthClient(
    private val api: AuthApi,
    private val moshi: Moshi,
) : AnalyticsApi {
    override suspend fun sendAnalytics(json: String, headers: Map<String, String>): ApiResponse<AnalyticsSuccessDto, AnalyticsErrorDto> =
        try {
            // toRequestBody sends the string exactly as given, encoded as UTF-8, so the caller
            // must pass complete JSON.
            ApiCaller(moshi).call(AnalyticsErrorDto::class.java) { api.sendAnalytics(json.toRequestBody(JSON), headers) }
        } catch (e: Exception) {
            ApiResponse()
        }

    override suspend fun sendInstallEvent(installer: String, json: String,
        authorization: String): ApiResponse<InstallEventSuccessDto, InstallEventErrorDto> =
        try {
            // Same pattern as sendAnalytics, with the install-event error DTO.
            ApiCaller(moshi).call(InstallEventErrorDto::class.java) {
                api.sendInstallEvent(installer, json.toRequestBody(JSON), authorization)
            }
        } catch (e: Exception) {
            ApiResponse()
        }

    private companion object {
        /**
         * The one media type for every JSON body this client builds.
         */
        val JSON = "application/json".toMediaType()
    }
}
