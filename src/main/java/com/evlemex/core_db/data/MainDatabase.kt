/*
 * Declares the Room database, reachable only through an ApiDomainDao property.
 */
package com.evlemex.core_db.data

import dao.ApiDomainDao
import androidx.room.RoomDatabase

abstract class MainDatabase : RoomDatabase() {
    abstract val apiDomainDao: ApiDomainDao
}
