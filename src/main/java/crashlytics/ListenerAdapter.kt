/*
 * Adapts one stored function to Play services task listeners: on success it passes the result to a
 * one-argument function, and on failure it calls a no-argument function.
 */
package crashlytics

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

class ListenerAdapter(
    val delegate: Any
) : OnSuccessListener<Any?>,
    OnFailureListener {

    override fun onSuccess(result: Any?) {
        (delegate as Function1<Any?, Any?>).invoke(result)
    }

    override fun onFailure(e: Exception) {
        val block = delegate as Function0<Any?>
        block.invoke()
    }
}
