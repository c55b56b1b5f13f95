/*
 * decode returns its argument unchanged, so callers get the setting exactly as stored.
 */
package codec

/**
 * Hands a setting on as it is: [config.ApiConfig.API_URL] is a plain setting here, so nothing is
 * decoded.
 */
object StringDecoder {
    @JvmStatic
    fun decode(value: String): String = value
}
