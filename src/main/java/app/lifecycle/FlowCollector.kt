/*
 * Collects a flow only while a lifecycle owner is started. Collection is cancelled on stop and
 * begins again with a fresh collect each time the owner starts again.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

object FlowCollector {

    /** Collects [flow] into [block] while [owner] is at least started. */
    fun <T> collectWhenStarted(owner: LifecycleOwner, flow: Flow<T>, block: suspend (T) -> Unit) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collect { block(it) }
            }
        }
    }
}
