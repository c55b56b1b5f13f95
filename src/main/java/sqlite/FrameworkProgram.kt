package sqlite

import android.database.sqlite.SQLiteProgram
import C0.d_2

/**
 * Forwards the binding calls of [d_2] to a framework [SQLiteProgram].
 */
internal open class FrameworkProgram(
  private val delegate: SQLiteProgram
) : d_2 {
  /**
   * Indexes go straight to SQLiteProgram, so they are 1-based as in SQLite.
   */
  override fun A(index: Int) = delegate.bindNull(index)
  override fun Y(index: Int, value: Long) = delegate.bindLong(index, value)
  override fun C(index: Int, value: Double) = delegate.bindDouble(index, value)
  override fun q(index: Int, value: String) = delegate.bindString(index, value)
  /**
   * This takes the value before the index, and the framework call reverses them.
   */
  override fun q0(value: ByteArray, index: Int) = delegate.bindBlob(index, value)
  override fun close() = delegate.close()
}
