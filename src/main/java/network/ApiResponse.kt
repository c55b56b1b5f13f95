package network

/**
 * One API answer. [isSuccess]: the HTTP call succeeded, [code] is then the answer's own code (0 for
 * success) and [body] the parsed answer; otherwise [error] is the parsed error body, if any. The
 * no-argument form is a request that got no answer.
 */
class ApiResponse<S, E>(
    val isSuccess: Boolean = false,
    val code: Int? = null,
    val body: S? = null,
    val error: E? = null,
)
