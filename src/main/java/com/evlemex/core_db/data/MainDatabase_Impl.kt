package com.evlemex.core_db.data

import dao.ApiDomainDao
import dao.ApiDomainDaoImpl

import android.content.Context

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TreeMap

import y0.g_2
import y0.j_2
import y0.s_2

class MainDatabase_Impl : MainDatabase() {
  @Volatile
  @JvmField
  var _apiDomainDao: ApiDomainDaoImpl? = null

  public override fun c(config: g_2): C0.c_2 {
    val _openCallback: s_2 = s_2(config, object : s_2.a_2() {
      // Compares the expected schema of the table with the one found in the database
      public override fun a(db: D0.c_2): s_2.b {
        val _columnsQphujnhju: MutableMap<String, A0.c_2.a_2> = HashMap<String, A0.c_2.a_2>(5)
        // The fourth argument is the primary key position: id is the only key column (1), every
        // other column has 0.
        _columnsQphujnhju.put("id", A0.c_2.a_2("id", "INTEGER", true, 1, null, 1))
        _columnsQphujnhju.put("domain", A0.c_2.a_2("domain", "TEXT", true, 0, null, 1))
        _columnsQphujnhju.put("active", A0.c_2.a_2("active", "INTEGER", true, 0, null, 1))
        _columnsQphujnhju.put("blocked", A0.c_2.a_2("blocked", "INTEGER", true, 0, null, 1))
        _columnsQphujnhju.put("type", A0.c_2.a_2("type", "INTEGER", true, 0, null, 1))
        val _foreignKeysQphujnhju: MutableSet<A0.c_2.b> = HashSet<A0.c_2.b>(0)
        val _indicesQphujnhju: MutableSet<A0.c_2.d_2> = HashSet<A0.c_2.d_2>(0)
        val _infoQphujnhju: A0.c_2 = A0.c_2(_columnsQphujnhju, _foreignKeysQphujnhju, _indicesQphujnhju)

        // Reads the table as it exists on disk, to be compared field by field with the expectation
        // above.
        val _existingColumns: Map<String, A0.c_2.a_2> = db.c("PRAGMA table_info(`qphujnhju`)").use { cursor ->
          if (cursor.columnCount <= 0) {
            emptyMap<String, A0.c_2.a_2>()
          } else {
            val nameIndex = cursor.getColumnIndex("name")
            val typeIndex = cursor.getColumnIndex("type")
            val notNullIndex = cursor.getColumnIndex("notnull")
            val primaryKeyIndex = cursor.getColumnIndex("pk")
            val defaultValueIndex = cursor.getColumnIndex("dflt_value")
            buildMap<String, A0.c_2.a_2> {
              while (cursor.moveToNext()) {
                val name: String = cursor.getString(nameIndex)
                val type: String = cursor.getString(typeIndex)
                val notNull = cursor.getInt(notNullIndex) != 0
                val primaryKeyPosition = cursor.getInt(primaryKeyIndex)
                val defaultValue: String? = cursor.getString(defaultValueIndex)
                put(name, A0.c_2.a_2(name, type, notNull, primaryKeyPosition, defaultValue, 2))
              }
            }
          }
        }

        val _existingForeignKeys: Set<A0.c_2.b> = db.c("PRAGMA foreign_key_list(`qphujnhju`)").use { cursor ->
          val idIndex = cursor.getColumnIndex("id")
          val seqIndex = cursor.getColumnIndex("seq")
          val tableIndex = cursor.getColumnIndex("table")
          val onDeleteIndex = cursor.getColumnIndex("on_delete")
          val onUpdateIndex = cursor.getColumnIndex("on_update")
          val fromIndex = cursor.getColumnIndex("from")
          val toIndex = cursor.getColumnIndex("to")
          val mappings: List<A0.c_2.c_3> = buildList<A0.c_2.c_3> {
            while (cursor.moveToNext()) {
              val id = cursor.getInt(idIndex)
              val sequence = cursor.getInt(seqIndex)
              val from: String = cursor.getString(fromIndex)
              val to: String = cursor.getString(toIndex)
              add(A0.c_2.c_3(from, id, sequence, to))
            }
          }.sorted()
          // Rewinds the cursor, since the first pass consumed every row; without it the second
          // loop would add no foreign keys.
          cursor.moveToPosition(-1)
          buildSet<A0.c_2.b> {
            while (cursor.moveToNext()) {
              // Only the first row of each foreign key carries its table and actions
              if (cursor.getInt(seqIndex) != 0) {
                continue
              }
              val id = cursor.getInt(idIndex)
              val columnNames = ArrayList<String>()
              val referenceColumnNames = ArrayList<String>()
              // A multi-column foreign key spans several rows sharing one id; this joins their
              // column pairs into one entry.
              for (mapping in mappings.filter { it.a == id }) {
                columnNames.add(mapping.c)
                referenceColumnNames.add(mapping.d)
              }
              val table: String = cursor.getString(tableIndex)
              val onDelete: String = cursor.getString(onDeleteIndex)
              val onUpdate: String = cursor.getString(onUpdateIndex)
              add(A0.c_2.b(table, onDelete, onUpdate, columnNames, referenceColumnNames))
            }
          }
        }

        val _existingIndices: Set<A0.c_2.d_2>? = db.c("PRAGMA index_list(`qphujnhju`)").use indexList@{ cursor ->
          val nameIndex = cursor.getColumnIndex("name")
          val originIndex = cursor.getColumnIndex("origin")
          val uniqueIndex = cursor.getColumnIndex("unique")
          if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
            null
          } else {
            buildSet<A0.c_2.d_2> {
              while (cursor.moveToNext()) {
                // Only indices created by CREATE INDEX statements are compared
                if ("c" != cursor.getString(originIndex)) {
                  continue
                }
                val name: String = cursor.getString(nameIndex)
                // SQLite reports 1 for unique indices and 0 otherwise.
                val unique = cursor.getInt(uniqueIndex) == 1
                val index: A0.c_2.d_2? = db.c("PRAGMA index_xinfo(`" + name + "`)").use { indexCursor ->
                  val seqnoIndex = indexCursor.getColumnIndex("seqno")
                  val cidIndex = indexCursor.getColumnIndex("cid")
                  val columnNameIndex = indexCursor.getColumnIndex("name")
                  val descIndex = indexCursor.getColumnIndex("desc")
                  if (seqnoIndex == -1 || cidIndex == -1 || columnNameIndex == -1 || descIndex == -1) {
                    null
                  } else {
                    // Keyed by seqno, so columns and orders come out in index position order
                    // whatever order the rows arrive in.
                    val columnsMap = TreeMap<Int, String>()
                    val ordersMap = TreeMap<Int, String>()
                    while (indexCursor.moveToNext()) {
                      // SQLite lists the rowid (cid -1) and expression terms (cid -2) here too;
                      // only real table columns are kept.
                      if (indexCursor.getInt(cidIndex) < 0) {
                        continue
                      }
                      val seqno = indexCursor.getInt(seqnoIndex)
                      val columnName: String = indexCursor.getString(columnNameIndex)
                      val order = if (indexCursor.getInt(descIndex) > 0) "DESC" else "ASC"
                      columnsMap.put(seqno, columnName)
                      ordersMap.put(seqno, order)
                    }
                    A0.c_2.d_2(name, unique, columnsMap.values.toList(), ordersMap.values.toList())
                  }
                }
                // One unreadable index makes the whole found index set null rather than a partial
                // set.
                if (index == null) {
                  return@indexList null
                }
                add(index)
              }
            }
          }
        }

        val _existingQphujnhju: A0.c_2 = A0.c_2(_existingColumns, _existingForeignKeys, _existingIndices)
        // On mismatch the open is reported as failed, with both the expected and found schema in
        // the message.
        if (!_infoQphujnhju.equals(_existingQphujnhju)) {
          return s_2.b(
              """
              |qphujnhju(com.evlemex.core_db.data.entity.ApiDomainDbEntity).
              | Expected:
              |""".trimMargin() + _infoQphujnhju + """
              |
              | Found:
              |""".trimMargin() + _existingQphujnhju, false)
        }
        return s_2.b(null, true)
      }
    })
    val context: Context = config.a
    val _sqliteConfig: C0.c_2.b = C0.c_2.b(context, config.b, _openCallback)
    // The helper comes from the factory in the config, given the context, the name from config.b
    // and the callback.
    val _helper: C0.c_2 = config.c.a(_sqliteConfig)
    return _helper
  }

  public override fun b(): j_2 {
    val _shadowTablesMap: MutableMap<String, String> = HashMap<String, String>(0)
    val _viewTables: MutableMap<String, MutableSet<String>> = HashMap<String, MutableSet<String>>(0)
    // qphujnhju is the only table tracked; no shadow tables or views.
    return j_2(
        this, _shadowTablesMap, _viewTables, "qphujnhju")
  }

  public override fun g(): MutableMap<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    // The DAO needs no type converters.
    _typeConvertersMap.put(ApiDomainDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  public override fun f(): Set<Class<Any>> {
    val _autoMigrationSpecsSet: MutableSet<Class<Any>> = HashSet<Class<Any>>()
    return _autoMigrationSpecsSet
  }

  public override fun d(autoMigrationSpecs: LinkedHashMap<*, *>): List<Any> {
    val _autoMigrations: MutableList<Any> = ArrayList<Any>()
    return _autoMigrations
  }

  override val apiDomainDao: ApiDomainDao
    get() {
      // The fast path skips locking once the DAO exists; @Volatile makes that read see a fully
      // built instance.
      if (_apiDomainDao != null) {
        return _apiDomainDao!!
      }
      synchronized(this) {
        // Checked again under the lock so two racing threads still create only one DAO.
        if (_apiDomainDao == null) {
          _apiDomainDao = ApiDomainDaoImpl(this)
        }
        return _apiDomainDao!!
      }
    }
}
