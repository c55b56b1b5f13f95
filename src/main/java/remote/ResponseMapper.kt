/*
 * Turns any failed response into the common UNKNOWN error, whatever it contains.
 */
package remote

import app.api.ApiError
import network.ApiResponse

object ResponseMapper {
    /** A failed response without an error body: there is nothing to tell but that it failed. */
    fun toApiError(response: ApiResponse<*, *>): ApiError = ApiError.CommonErrorType.UNKNOWN
}
