/*
 * Carries the e-mail and new password between screens as a Bundle. fromBundle is the inverse of
 * toBundle, and a missing key reads back as an empty string.
 */
package app.recoveryfinish

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the finish screen: the e-mail and the new password. */
data class AuthPasswordRecoveryFinishArgs(val email: String, val password: String) : NavArgs {
    fun toBundle() = Bundle().apply {
        putString("email", email)
        putString("password", password)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            AuthPasswordRecoveryFinishArgs(bundle.getString("email").orEmpty(), bundle.getString("password").orEmpty())
    }
}
