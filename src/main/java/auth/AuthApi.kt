/*
 * Retrofit declarations for the two analytics posts; each returns the raw Response so callers can
 * inspect status and body.
 */
package auth

import com.evlemex.core_network.data.dto.AnalyticsSuccessDto
import com.evlemex.core_network.data.dto.InstallEventSuccessDto
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The analytics API: JSON posts. */
interface AuthApi {
    @POST("api/analytics")
    suspend fun sendAnalytics(@Body json: RequestBody, @HeaderMap headers: Map<String, String>): Response<AnalyticsSuccessDto>

    /**
     * The installer name and the authorization value travel as headers, and the JSON travels as
     * the body.
     */
    @POST("api/install-event")
    suspend fun sendInstallEvent(
        @Header("X-Installer") installer: String,
        @Body json: RequestBody,
        @Header("Authorization") authorization: String,
    ): Response<InstallEventSuccessDto>
}
