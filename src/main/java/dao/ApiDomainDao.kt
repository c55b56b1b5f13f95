/*
 * Blocking access to the stored API domain rows, implemented by ApiDomainDaoImpl over a
 * RoomDatabase, whose writes assert that they are off the main thread.
 */
package dao

import domain.db.ApiDomainDbEntity

/**
 * The stored API domains (table `qphujnhju`), in the order they were inserted.
 */
interface ApiDomainDao {
    fun getAllDomains(): List<ApiDomainDbEntity>

    fun deleteAll()

    fun insertAll(domains: List<ApiDomainDbEntity>)

    /** The domain marked active, or null when none is. */
    fun getActiveDomain(): ApiDomainDbEntity?

    /** The first domain that is not blocked, or null when every one is. */
    fun getFirstDomain(): ApiDomainDbEntity?

    fun updateDomain(domain: ApiDomainDbEntity)
}
