package coroutines

import D7.x_2
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import y7.w_2
import y7.z0_2

public object CoroutineStarter {
    public fun <T> runCoroutine(completion: x_2<T>, receiver: Any?, block: Function2<Any?, Any?, Any?>): Any? {
        var result: Any? = COROUTINE_SUSPENDED

        // A throwing block is wrapped in w_2 rather than thrown, so completion.L still receives
        // it.
        val blockResult: Any? = try {
            block.invoke(receiver, completion)
        } catch (exception: Throwable) {
            w_2(exception, false)
        }

        // Only a block that did not suspend completes the coroutine right away
        if (blockResult !== COROUTINE_SUSPENDED) {
            val coroutineResult = completion.L(blockResult)
            // Still suspended while the coroutine waits for its children
            if (coroutineResult !== z0_2.b) {
                if (coroutineResult is w_2) {
                    // The wrapped failure is rethrown to the caller here.
                    throw coroutineResult.a
                }
                result = z0_2.a(coroutineResult)
            }
        }

        // Stays COROUTINE_SUSPENDED unless the block and completion both finished.
        return result
    }
}
