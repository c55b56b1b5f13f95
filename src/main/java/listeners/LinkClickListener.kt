/*
 * Leaves the login screen for the cabinet's web view. Nothing happens once the fragment no longer
 * has an activity.
 */
package listeners

import android.view.View
import app.ui2.ActivityNavigation
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment

/** "Sign in on the website": the cabinet opens, where its own web sign-in runs. [kind] is 3. */
class LinkClickListener(private val fragment: AuthLoginFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.let { ActivityNavigation.openWebViewAndFinish(it) }
    }
}
