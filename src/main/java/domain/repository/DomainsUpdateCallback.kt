package domain.repository

import kotlinx.coroutines.launch

/**
 * Колбэк обновления списка доменов: в scope репозитория применяет
 * полученный список с `isUpdate=true`.
 */
internal class DomainsUpdateCallback(
    private val repository: DynamicDomainRepository,
    private val callback: suspend (String) -> Unit,
) : (List<String>) -> Unit {

    /**
     * Each update is launched in the repository scope, so this returns before the domains are
     * applied.
     */
    override fun invoke(domains: List<String>) {
        repository.scope.launch {
            repository.applyDomains(true, domains, callback)
        }
    }
}
