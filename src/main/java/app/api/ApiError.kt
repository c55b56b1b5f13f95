package app.api

import app.errors.LoginError

/** An error of an API request. */
sealed interface ApiError : LoginError {
    /** The server answered with an error: its message and code. */
    data class ErrorDetails(val message: String?, val code: Int?) : ApiError

    /** The request got no usable answer (host unreachable, no error body). */
    enum class CommonErrorType : ApiError { UNKNOWN }
}
