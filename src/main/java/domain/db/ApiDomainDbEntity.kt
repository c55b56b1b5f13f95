/*
 * Room row for one API domain in table api_domains; an id of 0 lets Room generate it on insert.
 */
package domain.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Домен API, сохранённый в БД.
 */
@Entity(
    tableName = "api_domains",
)
data class ApiDomainDbEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val domain: String,
    val active: Boolean,
    val blocked: Boolean,
    val type: Int,
)
