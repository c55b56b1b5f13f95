/*
 * A () -> Unit function object; each invoke launches a coroutine in the repository's scope and
 * returns at once, and that coroutine then runs ClearActualDomainContinuation with the stored
 * callback.
 */
package domain.repository

import kotlinx.coroutines.launch

/**
 * Listener of the remote config's first initialization: in the repository scope, sets the default
 * host ([ClearActualDomainContinuation]) until a domain list arrives.
 */
internal class SetActualDomainListener(
    private val repository: DynamicDomainRepository,
    private val callback: suspend (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        repository.scope.launch {
            ClearActualDomainContinuation(repository, callback).run()
        }
    }
}
