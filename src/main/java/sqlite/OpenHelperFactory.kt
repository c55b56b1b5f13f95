/*
 * Builds framework-backed open helpers from a copy of the given configuration that keeps its
 * context, name and callback but passes false for both boolean flags.
 */
package sqlite

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class OpenHelperFactory : SupportSQLiteOpenHelper.Factory {
  override fun create(configuration: SupportSQLiteOpenHelper.Configuration) =
      FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration(configuration.context, configuration.name,
          configuration.callback, false, false))
}
