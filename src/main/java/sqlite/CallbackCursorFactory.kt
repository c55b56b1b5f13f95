package sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Before each cursor is built, the listener gets the query wrapped as a program. A null query
 * throws here.
 */
class CallbackCursorFactory(val listener: SupportSQLiteQuery) : SQLiteDatabase.CursorFactory {
  override fun newCursor(database: SQLiteDatabase?, driver: SQLiteCursorDriver?, sql: String?,
      query: SQLiteQuery?): Cursor {
    // Lets the query bind its arguments to the compiled program before the cursor is created.
    listener.bindTo(FrameworkProgram(query!!))
    return SQLiteCursor(driver, sql, query)
  }
}
