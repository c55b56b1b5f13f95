/*
 * Wraps a framework SQLiteStatement as a SupportSQLiteStatement. Binding comes from
 * FrameworkProgram over the same statement object, and each execute method forwards directly, so
 * values bound beforehand apply to the next execution.
 */
package sqlite

import android.database.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement

internal class FrameworkStatement(
  private val statement: SQLiteStatement
) : FrameworkProgram(statement), SupportSQLiteStatement {
  override fun execute() = statement.execute()
  override fun simpleQueryForLong(): Long = statement.simpleQueryForLong()
  override fun simpleQueryForString(): String? = statement.simpleQueryForString()
  override fun executeInsert(): Long = statement.executeInsert()
  override fun executeUpdateDelete(): Int = statement.executeUpdateDelete()
}
