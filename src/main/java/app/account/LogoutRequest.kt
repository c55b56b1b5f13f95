/*
 * A removal callback that ignores its Boolean result, for callers that need none.
 */
package app.account

/** The removal callback of a start-up logout: nothing waits for its result. */
class LogoutRequest : (Boolean) -> Unit {
    override fun invoke(removed: Boolean) = Unit
}
