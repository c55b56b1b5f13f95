/*
 * Suspending counterpart of ApiDomainDao with the same six operations, so coroutine callers need
 * not pick a thread; DomainRepositoryImpl provides it.
 */
package domain.data

import domain.db.ApiDomainDbEntity

/**
 * The stored API domains as [domain.repository.DynamicDomainRepository] reads and writes them;
 * every call is safe from the main thread.
 */
interface DomainRepository {
    suspend fun getAllDomains(): List<ApiDomainDbEntity>

    suspend fun deleteAll()

    suspend fun insertAll(domains: List<ApiDomainDbEntity>)

    suspend fun getActiveDomain(): ApiDomainDbEntity?

    suspend fun getFirstDomain(): ApiDomainDbEntity?

    suspend fun updateDomain(domain: ApiDomainDbEntity)
}
