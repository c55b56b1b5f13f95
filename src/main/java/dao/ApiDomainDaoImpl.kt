/*
 * Implements the domain DAO by hand over a RoomDatabase. Reads go through db.query with a cursor
 * mapped row by row to ApiDomainDbEntity; writes go through execSQL on the writable database, and
 * inserts use one compiled statement inside a transaction. Booleans are stored as 0 or 1, and
 * every read orders by id.
 */
package dao

import android.database.Cursor
import androidx.room.RoomDatabase
import domain.db.ApiDomainDbEntity

class ApiDomainDaoImpl(private val db: RoomDatabase) : ApiDomainDao {

    override fun getAllDomains(): List<ApiDomainDbEntity> =
        query("SELECT * FROM `qphujnhju` ORDER BY `id`")

    override fun deleteAll() = write("DELETE FROM `qphujnhju`")

    /**
     * One transaction covers the whole list, so a failing row rolls back the earlier inserts of
     * this call. nullif(?, 0) binds NULL when the entity id is 0, so an entity with id 0 never
     * inserts a literal 0 id.
     */
    override fun insertAll(domains: List<ApiDomainDbEntity>) = db.runInTransaction(Runnable {
        val statement = db.compileStatement(
            "INSERT INTO `qphujnhju` (`id`,`domain`,`active`,`blocked`,`type`) VALUES (nullif(?, 0),?,?,?,?)"
        )
        // The one statement is reused, and each bind overwrites the previous row's values before
        // executeInsert.
        for (domain in domains) {
            statement.bindLong(1, domain.id.toLong())
            statement.bindString(2, domain.domain)
            statement.bindLong(3, if (domain.active) 1 else 0)
            statement.bindLong(4, if (domain.blocked) 1 else 0)
            statement.bindLong(5, domain.type.toLong())
            statement.executeInsert()
        }
    })

    /**
     * Passing 1 matches rows stored as true; when several rows are active, the lowest id wins.
     */
    override fun getActiveDomain(): ApiDomainDbEntity? =
        query("SELECT * FROM `qphujnhju` WHERE `active` = ? ORDER BY `id` LIMIT 1", 1).firstOrNull()

    override fun getFirstDomain(): ApiDomainDbEntity? =
        query("SELECT * FROM `qphujnhju` WHERE `blocked` = ? ORDER BY `id` LIMIT 1", 0).firstOrNull()

    override fun updateDomain(domain: ApiDomainDbEntity) = write(
        "UPDATE `qphujnhju` SET `domain` = ?, `active` = ?, `blocked` = ?, `type` = ? WHERE `id` = ?",
        domain.domain, if (domain.active) 1 else 0, if (domain.blocked) 1 else 0, domain.type, domain.id,
    )

    /**
     * assertNotMainThread throws when this is called on the main thread.
     */
    private fun write(sql: String, vararg args: Any) {
        db.assertNotMainThread()
        db.openHelper.writableDatabase.execSQL(sql, args)
    }

    /**
     * generateSequence stops at the first null, which happens when moveToNext returns false. use
     * closes the cursor even if mapping throws, and an empty result gives an empty list.
     */
    private fun query(sql: String, vararg args: Any): List<ApiDomainDbEntity> =
        db.query(sql, args).use { cursor -> generateSequence { cursor.takeIf(Cursor::moveToNext)?.toEntity() }.toList() }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * result.
     */
    private fun Cursor.toEntity() = ApiDomainDbEntity(
        id = getInt(getColumnIndexOrThrow("id")),
        domain = getString(getColumnIndexOrThrow("domain")),
        active = getInt(getColumnIndexOrThrow("active")) != 0,
        blocked = getInt(getColumnIndexOrThrow("blocked")) != 0,
        type = getInt(getColumnIndexOrThrow("type")),
    )
}
