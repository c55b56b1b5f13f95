/*
 * Moves each blocking DAO call onto Dispatchers.IO with withContext and hands its result back in
 * the caller's context. The caller suspends until the query or write finishes, and any exception
 * from the DAO is rethrown there.
 */
package domain.data

import dao.ApiDomainDao
import domain.db.ApiDomainDbEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs each [ApiDomainDao] call on the IO dispatcher.
 */
class DomainRepositoryImpl(private val dao: ApiDomainDao) : DomainRepository {
    override suspend fun getAllDomains() = withContext(Dispatchers.IO) { dao.getAllDomains() }

    override suspend fun deleteAll() = withContext(Dispatchers.IO) { dao.deleteAll() }

    /**
     * The DAO's own transaction still covers the list, so one switch to IO wraps the whole insert.
     */
    override suspend fun insertAll(domains: List<ApiDomainDbEntity>) = withContext(Dispatchers.IO) { dao.insertAll(domains) }

    override suspend fun getActiveDomain() = withContext(Dispatchers.IO) { dao.getActiveDomain() }

    override suspend fun getFirstDomain() = withContext(Dispatchers.IO) { dao.getFirstDomain() }

    override suspend fun updateDomain(domain: ApiDomainDbEntity) = withContext(Dispatchers.IO) { dao.updateDomain(domain) }
}
