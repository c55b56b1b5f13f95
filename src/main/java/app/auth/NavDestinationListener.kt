/*
 * Registers itself as a back callback for the activity's lifecycle and hides the keyboard on every
 * destination change it is told about. A back press goes first to the nav host's primary fragment
 * when that implements BackPressHandler; if it declines, the callback steps aside so the
 * dispatcher's default handling pops the back stack.
 */
package app.auth

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import app.base.BackPressHandler
import app.ui2.KeyboardAndVibration

/**
 * Follows the navigation of [activity]'s nav host: hides the keyboard when another screen opens, and
 * lets the current screen ([BackPressHandler]) take a back press before the back stack does.
 */
class NavDestinationListener(private val activity: FragmentActivity) :
    OnBackPressedCallback(true), NavController.OnDestinationChangedListener {

    init {
        activity.onBackPressedDispatcher.addCallback(activity, this)
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        KeyboardAndVibration.hideKeyboard(activity)
    }

    override fun handleOnBackPressed() {
        val host = activity.supportFragmentManager.fragments.firstOrNull { it is NavHostFragment }
        val screen = host?.childFragmentManager?.primaryNavigationFragment
        if ((screen as? BackPressHandler)?.onBackPressed() == true) return
        // Without disabling, the re-dispatched press would come back to this callback and loop; it
        // is enabled again for the next press.
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}
