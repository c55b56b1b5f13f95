/*
 * Works as a plain function with the same token handling as TaskResultCallback kind 1: with kind 0
 * a non-null String value is stored as the token and passed to ConsentState, and other kinds
 * ignore the value.
 */
package app.deeplink

import app.consent.ConsentState

class ValueCallback2(
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val token: String? = p1 as String?
                if (token != null) {
                    AnalyticsTracker.fcmToken = token
                    ConsentState.updateToken(token, softUpdate = false)
                }
            }

            else -> Unit
        }
    }
}
