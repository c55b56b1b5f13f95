/*
 * Converts dp to whole pixels, caching the system display density on the first call.
 */
package app.locale

import android.content.res.Resources

/** Display density, read once, and dp to pixel conversion for views built in code. */
object LocaleDimens {
    /** Negative until first read. */
    @JvmField
    var density: Float = -1f

    fun dp(value: Float): Int {
        if (density < 0f) {
            density = Resources.getSystem().displayMetrics.density
        }
        // Truncates the result: at density 2.75, 10dp gives 27.5, which becomes 27.
        return (value * density).toInt()
    }
}
