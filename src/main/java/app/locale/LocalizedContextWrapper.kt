/*
 * Wraps a base context and passes every call to it unchanged.
 */
package app.locale

import android.content.Context
import android.content.ContextWrapper

class LocalizedContextWrapper(
    base: Context
) : ContextWrapper(base)
