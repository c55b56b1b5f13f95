/*
 * Adapts a framework SQLiteProgram to the SupportSQLiteProgram interface by forwarding each bind,
 * clear and close call unchanged to the wrapped delegate. The class is open so the statement
 * adapter can reuse these bindings.
 */
package sqlite

import android.database.sqlite.SQLiteProgram
import androidx.sqlite.db.SupportSQLiteProgram

/**
 * Forwards the binding calls of [SupportSQLiteProgram] to a framework [SQLiteProgram].
 */
internal open class FrameworkProgram(
  private val delegate: SQLiteProgram
) : SupportSQLiteProgram {
  /**
   * Indexes pass through as given, so they keep the framework's 1-based parameter numbering.
   */
  override fun bindNull(index: Int) = delegate.bindNull(index)
  override fun bindLong(index: Int, value: Long) = delegate.bindLong(index, value)
  override fun bindDouble(index: Int, value: Double) = delegate.bindDouble(index, value)
  override fun bindString(index: Int, value: String) = delegate.bindString(index, value)
  override fun bindBlob(index: Int, value: ByteArray) = delegate.bindBlob(index, value)
  override fun clearBindings() = delegate.clearBindings()
  override fun close() = delegate.close()
}
