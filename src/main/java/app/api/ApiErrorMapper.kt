/*
 * Maps a server error to the ErrorKind with the same code; a null or unmatched code gives OTHER.
 */
package app.api

object ApiErrorMapper {
    fun kindOf(error: ApiError.ErrorDetails): ErrorKind =
        ErrorKind.entries.firstOrNull { it.code != null && it.code == error.code } ?: ErrorKind.OTHER
}
