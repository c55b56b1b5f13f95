/*
 * Collects a flow in a fragment only while its view is started, tied to the view's lifecycle owner
 * so collection never outlives the view; the other three functions are aliases. Calling them when
 * the fragment has no view throws, because viewLifecycleOwner is unavailable then.
 */
package app.base

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] with [action] while the fragment's view is at least started; collection stops
 * with the view and starts again when it is started again.
 */
fun <T> Fragment.collectWithLifecycle(flow: Flow<T>, action: suspend (T) -> Unit) {
    // Captured once, so a recreated view gets a collection only if the function is called again.
    val owner = viewLifecycleOwner
    owner.lifecycleScope.launch {
        // Each restart collects the flow afresh: a cold flow runs from the start again, and a
        // StateFlow delivers its current value again.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            flow.collect { action(it) }
        }
    }
}

/** The same collection under the names the screens call it by. */
fun <T> Fragment.launchWhenStarted(flow: Flow<T>, action: suspend (T) -> Unit) = collectWithLifecycle(flow, action)

fun <T> Fragment.collectFlow(flow: Flow<T>, action: suspend (T) -> Unit) = collectWithLifecycle(flow, action)

fun <T> Fragment.observeFlow(flow: Flow<T>, action: suspend (T) -> Unit) = collectWithLifecycle(flow, action)
