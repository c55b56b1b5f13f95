/*
 * Navigates from the login fragment to the registration destination when invoked, so it can serve
 * as a no-argument click handler.
 */
package account

import androidx.navigation.fragment.findNavController
import com.evlemex.R
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment

/** The "Create account" link under the login form: opens registration. */
class AnalyticsSink(private val fragment: AuthLoginFragment) : () -> Unit {
    override fun invoke() {
        fragment.findNavController().navigate(R.id.registerFragment)
    }
}
