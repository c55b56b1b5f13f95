/*
 * The analytics calls as a suspend API. Each result arrives as an ApiResponse typed with a success
 * DTO and an error DTO. The install event also takes the installer name and an authorization
 * value.
 */
package auth

import com.evlemex.core_network.data.dto.AnalyticsErrorDto
import com.evlemex.core_network.data.dto.AnalyticsSuccessDto
import com.evlemex.core_network.data.dto.InstallEventErrorDto
import com.evlemex.core_network.data.dto.InstallEventSuccessDto
import network.ApiResponse

/** The analytics requests with their answers. */
interface AnalyticsApi {
    suspend fun sendAnalytics(json: String, headers: Map<String, String>): ApiResponse<AnalyticsSuccessDto, AnalyticsErrorDto>

    suspend fun sendInstallEvent(installer: String, json: String,
        authorization: String): ApiResponse<InstallEventSuccessDto, InstallEventErrorDto>
}
