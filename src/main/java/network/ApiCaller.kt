/*
 * Gives every API call one result shape, whether the call succeeded or failed.
 */
package network

import com.squareup.moshi.Moshi
import retrofit2.Response

/** Runs a Retrofit call and turns its answer into an [ApiResponse]; the error body is parsed as [E]. */
class ApiCaller(private val moshi: Moshi) {
    suspend fun <S : Any, E> call(errorType: Class<E>, request: suspend () -> Response<S>): ApiResponse<S, E> {
        // Exceptions thrown by the request, such as network failures, are not caught here and
        // reach the caller.
        val response = request()
        val body = response.body()
        if (response.isSuccessful) {
            // Every answer carries its code in the "code" field.
            val json = body?.let { moshi.adapter<Any>(it.javaClass).toJsonValue(it) as? Map<*, *> }
            // Example: a body serialised as {"code": 0, ...} gives code 0, and a body without a
            // numeric "code" gives null.
            return ApiResponse(true, (json?.get("code") as? Number)?.toInt(), body, null)
        }
        val errorJson = response.errorBody()?.string()
        val error = if (errorJson.isNullOrBlank()) null else runCatching { moshi.adapter(errorType).fromJson(errorJson) }.getOrNull()
        // Here the code is the HTTP status, for example 404. The error is null when the body is
        // blank or fails to parse.
        return ApiResponse(false, response.code(), null, error)
    }
}
