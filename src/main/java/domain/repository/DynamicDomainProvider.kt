/*
 * Contract for choosing the API domain at run time. The three retry methods default to
 * updateActualDomain, so an implementation that overrides only it changes all three. Each returns
 * the same Boolean-and-String pair that updateActualDomain returns.
 */
package domain.repository

/**
 * The API domain the requests go to. [setActualDomain] starts following the domain list of the
 * remote config; [withDomain] runs a request once the actual domain is set; the use cases call
 * [switchDomain], [checkDomain] or [refreshDomain] after a network failure: each blocks the
 * current domain and moves to the next one, telling whether there is one to retry on.
 */
interface DynamicDomainProvider {
    fun setActualDomain(callback: suspend (String) -> Unit)

    suspend fun updateActualDomain(): Pair<Boolean, String>

    suspend fun withDomain(block: suspend () -> Unit)

    suspend fun switchDomain(): Pair<Boolean, String> = updateActualDomain()

    suspend fun checkDomain(): Pair<Boolean, String> = updateActualDomain()

    suspend fun refreshDomain(): Pair<Boolean, String> = updateActualDomain()
}
