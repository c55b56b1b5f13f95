/*
 * Navigation action to the two-factor screen that carries the entered credentials and the remember
 * flag.
 */
package auth.login

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evlemex.feature_auth.R

data class LoginToTwoFactorAction(
    private val login: String,
    private val password: String,
    private val remember: Boolean
) : NavDirections {
    override val actionId: Int = R.id.action_login_to_twoFactor

    /**
     * Each read builds a new Bundle, and the destination must read the values under these same
     * keys.
     */
    override val arguments: Bundle get() = Bundle().apply {
        putString("login", login)
        putString("password", password)
        putBoolean("remember", remember)
    }

    override fun toString(): String =
        "ActionAuthLoginFragmentToAuthTwoFactorFragment(login=$login, password=$password, remember=$remember)"
}
