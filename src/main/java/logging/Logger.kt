/*
 * Writes debug-level entries through android.util.Log; JvmStatic lets Java call Writer.log
 * directly.
 */
package logging

import android.util.Log

/**
 * The app's logger; [Writer] writes one message to the system log.
 */
interface Logger {
    object Writer {
        @JvmStatic
        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }
    }
}
