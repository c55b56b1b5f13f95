/*
 * A navigation action to the login screen. Its arguments Bundle is built fresh on every read, and
 * the two flags are stored as booleans under the keys listed above.
 */
package app.recoveryfinish

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evlemex.R

/** From the finish screen to login, which reads these as email, password, remember, auto_login. */
data class LoginArgs(val email: String, val password: String, val remember: Boolean, val autoLogin: Boolean) : NavDirections {
    override val actionId: Int = R.id.action_recoveryFinish_to_login

    override val arguments: Bundle
        get() = Bundle().apply {
            putString("email", email)
            putString("password", password)
            putBoolean("remember", remember)
            putBoolean("auto_login", autoLogin)
        }
}
