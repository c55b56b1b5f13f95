package sqlite

import android.database.sqlite.SQLiteStatement
import C0.f_2

internal class FrameworkStatement(
  private val statement: SQLiteStatement
) : FrameworkProgram(statement), f_2 {
  /**
   * Gives the new row ID, or -1 when nothing was inserted.
   */
  override fun m0(): Long = statement.executeInsert()
  /**
   * Gives the count of rows changed.
   */
  override fun u(): Int = statement.executeUpdateDelete()
}
