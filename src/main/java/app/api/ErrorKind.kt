/*
 * Lists the server error codes the app tells apart.
 */
package app.api

/** What a server error code means to the app. */
enum class ErrorKind(val code: Int?) {
    /** The request carried a wrong reCAPTCHA token, or none where the server wants one. */
    WRONG_TOKEN(100),
    /**
     * Has no code, so ApiErrorMapper falls back to it for any error it cannot match.
     */
    OTHER(null),
}
