package com.evlemex.core_db.data

import dao.ApiDomainDao
import dao.ApiDomainDaoImpl

import android.content.Context
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TreeMap


class MainDatabase_Impl : MainDatabase() {
  @Volatile
  @JvmField
  var _apiDomainDao: ApiDomainDaoImpl? = null

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Delegate(1) declares schema version 1 for this table layout.
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // The columns must match the checks in onValidateSchema: id is the autoincrement primary
        // key, domain is TEXT, active, blocked and type are INTEGER, and every column is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `qphujnhju` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT NOT NULL, `active` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `type` INTEGER NOT NULL)")
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `qphujnhju`")
        // Registered callbacks are told of the destructive migration only after the table has been
        // dropped.
        mCallbacks?.forEach { it.onDestructiveMigration(db) }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        mCallbacks?.forEach { it.onCreate(db) }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // The database is stored and invalidation tracking is set up before user onOpen callbacks
        // run, so those callbacks already see a ready database.
        mDatabase = db
        internalInitInvalidationTracker(db)
        mCallbacks?.forEach { it.onOpen(db) }
      }

      // Compares the expected schema of the table with the one found in the database
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Each expected Column gives the name, type, not-null flag, primary key position (1 for
        // id, 0 otherwise), default value and a created-from value of 1, while columns read back
        // from the file use 2.
        val _columnsQphujnhju: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(5)
        _columnsQphujnhju.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsQphujnhju.put("domain", TableInfo.Column("domain", "TEXT", true, 0, null, 1))
        _columnsQphujnhju.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, 1))
        _columnsQphujnhju.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null, 1))
        _columnsQphujnhju.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, 1))
        // No foreign keys or indices are expected on this table.
        val _foreignKeysQphujnhju: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesQphujnhju: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoQphujnhju: TableInfo = TableInfo("qphujnhju", _columnsQphujnhju, _foreignKeysQphujnhju, _indicesQphujnhju)

        val _existingColumns: Map<String, TableInfo.Column> = db.query("PRAGMA table_info(`qphujnhju`)").use { cursor ->
          if (cursor.columnCount <= 0) {
            emptyMap<String, TableInfo.Column>()
          } else {
            val nameIndex = cursor.getColumnIndex("name")
            val typeIndex = cursor.getColumnIndex("type")
            val notNullIndex = cursor.getColumnIndex("notnull")
            val primaryKeyIndex = cursor.getColumnIndex("pk")
            val defaultValueIndex = cursor.getColumnIndex("dflt_value")
            buildMap<String, TableInfo.Column> {
              while (cursor.moveToNext()) {
                val name: String = cursor.getString(nameIndex)
                val type: String = cursor.getString(typeIndex)
                // notnull comes back as an integer flag, and pk as the 1-based position within the
                // primary key or 0 for other columns, so id should read back as 1.
                val notNull = cursor.getInt(notNullIndex) != 0
                val primaryKeyPosition = cursor.getInt(primaryKeyIndex)
                val defaultValue: String? = cursor.getString(defaultValueIndex)
                put(name, TableInfo.Column(name, type, notNull, primaryKeyPosition, defaultValue, 2))
              }
            }
          }
        }

        // A foreign key spans one row per column pair, so the cursor is read twice: first to
        // collect every pair, then to build one ForeignKey per key id.
        val _existingForeignKeys: Set<TableInfo.ForeignKey> = db.query("PRAGMA foreign_key_list(`qphujnhju`)").use { cursor ->
          val idIndex = cursor.getColumnIndex("id")
          val seqIndex = cursor.getColumnIndex("seq")
          val tableIndex = cursor.getColumnIndex("table")
          val onDeleteIndex = cursor.getColumnIndex("on_delete")
          val onUpdateIndex = cursor.getColumnIndex("on_update")
          val fromIndex = cursor.getColumnIndex("from")
          val toIndex = cursor.getColumnIndex("to")
          // Sorting by id and then by sequence puts the pairs of a composite key in key order,
          // e.g. rows (id 0, seq 1) and (id 0, seq 0) end up with seq 0 first.
          val mappings: List<ForeignKeyColumn> = buildList<ForeignKeyColumn> {
            while (cursor.moveToNext()) {
              val id = cursor.getInt(idIndex)
              val sequence = cursor.getInt(seqIndex)
              val from: String = cursor.getString(fromIndex)
              val to: String = cursor.getString(toIndex)
              add(ForeignKeyColumn(id, sequence, from, to))
            }
          }.sorted()
          // Rewinding to before the first row lets the second pass see every row again.
          cursor.moveToPosition(-1)
          buildSet<TableInfo.ForeignKey> {
            while (cursor.moveToNext()) {
              // Only the first row of each foreign key carries its table and actions
              if (cursor.getInt(seqIndex) != 0) {
                continue
              }
              val id = cursor.getInt(idIndex)
              val columnNames = ArrayList<String>()
              val referenceColumnNames = ArrayList<String>()
              // Filtering the sorted list keeps columnNames and referenceColumnNames aligned pair
              // by pair.
              for (mapping in mappings.filter { it.id == id }) {
                columnNames.add(mapping.from)
                referenceColumnNames.add(mapping.to)
              }
              val table: String = cursor.getString(tableIndex)
              val onDelete: String = cursor.getString(onDeleteIndex)
              val onUpdate: String = cursor.getString(onUpdateIndex)
              add(TableInfo.ForeignKey(table, onDelete, onUpdate, columnNames, referenceColumnNames))
            }
          }
        }

        // The label lets one unreadable index description abandon the whole set with null instead
        // of skipping only that index.
        val _existingIndices: Set<TableInfo.Index>? = db.query("PRAGMA index_list(`qphujnhju`)").use indexList@{ cursor ->
          val nameIndex = cursor.getColumnIndex("name")
          val originIndex = cursor.getColumnIndex("origin")
          val uniqueIndex = cursor.getColumnIndex("unique")
          // If index_list lacks any of these columns, the indices are reported as null instead of
          // as an empty set.
          if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
            null
          } else {
            buildSet<TableInfo.Index> {
              while (cursor.moveToNext()) {
                // Only indices created by CREATE INDEX statements are compared
                if ("c" != cursor.getString(originIndex)) {
                  continue
                }
                val name: String = cursor.getString(nameIndex)
                // Only a value of 1 counts as unique; any other value counts as non-unique.
                val unique = cursor.getInt(uniqueIndex) == 1
                val index: TableInfo.Index? = db.query("PRAGMA index_xinfo(`" + name + "`)").use { indexCursor ->
                  val seqnoIndex = indexCursor.getColumnIndex("seqno")
                  val cidIndex = indexCursor.getColumnIndex("cid")
                  val columnNameIndex = indexCursor.getColumnIndex("name")
                  val descIndex = indexCursor.getColumnIndex("desc")
                  if (seqnoIndex == -1 || cidIndex == -1 || columnNameIndex == -1 || descIndex == -1) {
                    null
                  } else {
                    // TreeMaps keyed by seqno return columns and orders in index position,
                    // whatever order the rows arrive in.
                    val columnsMap = TreeMap<Int, String>()
                    val ordersMap = TreeMap<Int, String>()
                    while (indexCursor.moveToNext()) {
                      // Rows with a negative cid do not name a table column, e.g. the rowid entry
                      // has cid -1, so only real columns remain.
                      if (indexCursor.getInt(cidIndex) < 0) {
                        continue
                      }
                      val seqno = indexCursor.getInt(seqnoIndex)
                      val columnName: String = indexCursor.getString(columnNameIndex)
                      // A positive desc value gives DESC and anything else gives ASC.
                      val order = if (indexCursor.getInt(descIndex) > 0) "DESC" else "ASC"
                      columnsMap.put(seqno, columnName)
                      ordersMap.put(seqno, order)
                    }
                    TableInfo.Index(name, unique, columnsMap.values.toList(), ordersMap.values.toList())
                  }
                }
                // A null here drops the indices gathered so far and makes the whole set null.
                if (index == null) {
                  return@indexList null
                }
                add(index)
              }
            }
          }
        }

        val _existingQphujnhju: TableInfo = TableInfo("qphujnhju", _existingColumns, _existingForeignKeys, _existingIndices)
        // On a mismatch, the message names the entity class and prints the expected and the found
        // TableInfo, so the differing part can be read off.
        if (!_infoQphujnhju.equals(_existingQphujnhju)) {
          return RoomOpenHelper.ValidationResult(false,
              """
              |qphujnhju(com.evlemex.core_db.data.entity.ApiDomainDbEntity).
              | Expected:
              |""".trimMargin() + _infoQphujnhju + """
              |
              | Found:
              |""".trimMargin() + _existingQphujnhju)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    // Room keeps this hash of the schema in room_master_table and refuses a database holding another.
    }, "5f2e5edadc7a06246218785c91b99a68")
    val context: Context = config.context
    val _sqliteConfig = SupportSQLiteOpenHelper.Configuration(context, config.name, _openCallback)
    // The helper comes from the factory in the config, given the context, the name from config.name
    // and the callback.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  public override fun clearAllTables() {
    // Guards against running this blocking delete on the main thread.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // The transaction goes through the RoomDatabase wrappers rather than through _db directly.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `qphujnhju`")
      super.setTransactionSuccessful()
    } finally {
      // endTransaction in finally closes the transaction on failure too; without
      // setTransactionSuccessful the delete is rolled back.
      super.endTransaction()
    }
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    // There are no shadow tables or views, so both maps are empty and only qphujnhju is tracked.
    val _shadowTablesMap: MutableMap<String, String> = HashMap<String, String>(0)
    val _viewTables: MutableMap<String, MutableSet<String>> = HashMap<String, MutableSet<String>>(0)
    return InvalidationTracker(
        this, _shadowTablesMap, _viewTables, "qphujnhju")
  }

  public override fun getRequiredTypeConverters(): MutableMap<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    // ApiDomainDao needs no type converters, so it maps to an empty list.
    _typeConvertersMap.put(ApiDomainDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are defined, so this set of specs is empty.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * The supplied specs map is not read, and an empty list is returned.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  override val apiDomainDao: ApiDomainDao
    get() {
      // Once the DAO exists, this fast path returns it without taking the lock.
      if (_apiDomainDao != null) {
        return _apiDomainDao!!
      }
      // The second null check under the lock ensures that only one ApiDomainDaoImpl is built, even
      // if two threads pass the first check together.
      synchronized(this) {
        if (_apiDomainDao == null) {
          _apiDomainDao = ApiDomainDaoImpl(this)
        }
        return _apiDomainDao!!
      }
    }
}

/**
 * One row of PRAGMA foreign_key_list: rows sort by key id, then by position in the key.
 */
private data class ForeignKeyColumn(val id: Int, val sequence: Int, val from: String, val to: String) :
    Comparable<ForeignKeyColumn> {
  /**
   * compareValuesBy compares id first and uses sequence only to break ties, e.g. (1, 0) sorts
   * after (0, 3).
   */
  override fun compareTo(other: ForeignKeyColumn): Int = compareValuesBy(this, other, { it.id }, { it.sequence })
}
