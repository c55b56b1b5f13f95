/*
 * Holds text either as a literal value or as a string resource id with optional format arguments,
 * and resolves it against a Context.
 */
package app.ui2

import android.content.Context

sealed class UiText {
    data class DynamicString(val value: CharSequence) : UiText()
    class ResourceString(val resId: Int, vararg val args: Any): UiText() {
        /**
         * This supplies an empty argument array, so resolve takes the plain getString path.
         */
        constructor(resId: Int) : this(resId, *arrayOf<Any>())
    }
    
    fun resolve(context: Context): CharSequence {
        return when (this) {
            is DynamicString -> value
            is ResourceString -> {
                // Format arguments are applied only when present.
                if (args.isNotEmpty()) {
                    context.getString(resId, *args)
                } else {
                    context.getString(resId)
                }
            }
        }
    }
}
