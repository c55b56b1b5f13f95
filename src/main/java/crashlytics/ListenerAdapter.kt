package crashlytics

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Each method casts delegate to the type its interface expects; any other delegate fails with
 * ClassCastException.
 */
class ListenerAdapter(
    val delegate: Any
) : H1.b.a_2<Any?>,
    o3.b,
    I3.a_2.a_3<Any?>,
    OnSuccessListener<Any?>,
    OnFailureListener {

    override fun onSuccess(result: Any?) {
        (delegate as Function1<Any?, Any?>).invoke(result)
    }

    override fun b(handler: o3.a_2) {
        val source = delegate as l3.a_2
        // Locking source makes the check, the add and the forward one step for other holders of
        // that lock.
        synchronized(source) {
            // Handlers registered while disabled are kept for later replay
            if (source.b is o3.c_2) {
                source.c.add(handler)
            }
            source.b.b(handler)
        }
    }

    override fun e(provider: I3.b<Any?>) {
        val proxy = delegate as m3.b
        // Level 3 is Log.DEBUG.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
        }

        // Replaces any provider set earlier.
        proxy.b.set(provider.get() as m3.a_2)
    }

    override fun f(): Any? {
        return (delegate as G1.c_2).c()
    }

    override fun onFailure(e: Exception) {
        val block = delegate as Function0<Any?>
        block.invoke()
    }
}
