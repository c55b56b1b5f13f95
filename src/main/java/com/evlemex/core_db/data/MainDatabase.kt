package com.evlemex.core_db.data

import dao.ApiDomainDao
import y0.r_2

abstract class MainDatabase : r_2() {
    /**
     * Implementations supply this DAO; the generated subclass creates it once, lazily.
     */
    abstract val apiDomainDao: ApiDomainDao
}
