package sqlite

import C0.c_2

class OpenHelperFactory : c_2.c_3 {
  /**
   * Both trailing flags are always false for helpers made here.
   */
  override fun a(configuration: c_2.b) =
      FrameworkOpenHelper(configuration.a, configuration.b,
          configuration.c, false, false)
}
