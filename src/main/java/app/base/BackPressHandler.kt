/*
 * NavDestinationListener asks the primary navigation fragment through this before popping the back
 * stack.
 */
package app.base

/**
 * A screen that may consume the system back press before the navigation stack does, e.g. to close
 * its open language picker. Returns true when the press was consumed.
 */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
