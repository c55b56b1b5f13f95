/*
 * Enumerates smart login options, each with a numeric value, and keeps a set of every option.
 */
package app.login

import java.util.EnumSet

enum class SmartLoginOption(val value: Long) {
    None(0),

    Enabled(1),

    RequireConfirm(2);

    companion object {
        @JvmField
        val allOptions: EnumSet<SmartLoginOption> = EnumSet.allOf(SmartLoginOption::class.java)
    }
}
