/*
 * A coroutine context element stored under the key passed in, which must be
 * CoroutineExceptionHandler's key for coroutines to find it. handleException only logs at error
 * level, putting the failing coroutine's context in the message.
 */
package errorhandling

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs an exception that a coroutine of the application scope left uncaught, so that it does not
 * end the app.
 */
class CoroutineErrorHandler(key: CoroutineContext.Key<CoroutineExceptionHandler>) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("CoroutineErrorHandler", "Uncaught exception in $context", exception)
    }
}
