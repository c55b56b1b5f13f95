/*
 * Parses key=value query parameters from a URI string into a map.
 */
package app.ui2

object UrlUtils {
    fun parseQueryParams(uri: String): Map<String, String> {
        // For example, "a?x=1&y=2" gives {x=1, y=2}. Pieces like "t=a=b" are dropped, and a
        // repeated key keeps its last value.
        return uri.split("?")
                .filter { it.contains("&") || it.contains("=") }
                .flatMap { it.split("&") }
                .filter { it.contains("=") }
                .mapNotNull {
                    val pair = it.split("=")
                    if(pair.size != 2) null
                    else pair
                }
                .associate { it[0] to it[1] }
                .toMap()
    }
}
