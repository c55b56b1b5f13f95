/*
 * Lets a lambda act as an SQLiteDatabase.CursorFactory: each newCursor call passes its four
 * arguments to the lambda in the same order and returns the lambda's cursor.
 */
package sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery

class FunctionCursorFactory(
    val function: (SQLiteDatabase?, SQLiteCursorDriver?, String?, SQLiteQuery?) -> Cursor) :
    SQLiteDatabase.CursorFactory {
  override fun newCursor(
      database: SQLiteDatabase?,
      masterQuery: SQLiteCursorDriver?,
      editTable: String?,
      query: SQLiteQuery?
  ): Cursor {
    return function(database, masterQuery, editTable, query)
  }
}
