/*
 * A plain holder of four bar colour values, each 0 until set.
 */
package systembars

/** Colours of an activity's system bars, opaque where the window's are set. */
class SystemBarColors {
    var statusBarColor: Int = 0
    var statusBarOpaque: Int = 0
    var navigationBarOpaque: Int = 0
    var navigationBarDividerColor: Int = 0
}
