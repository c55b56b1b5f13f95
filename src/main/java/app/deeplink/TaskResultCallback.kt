/*
 * Handles task results by kind. Kind 0 stores the installation ID, and kind 1 stores the token and
 * passes it to ConsentState with softUpdate set to false. Any other kind does nothing with the
 * result.
 */
package app.deeplink

import app.consent.ConsentState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.Objects

/**
 * One class serves several callbacks; kind picks the branch in onComplete.
 */
class TaskResultCallback(
    val kind: Int,
) :
    OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        when (kind) {
            0 -> if (task.isSuccessful && task.result != null) {
                AnalyticsTracker.installationId = task.result.toString()
            }

            // If the result is not a String, the cast fails and the exception is caught, so
            // fcmToken stays unchanged.
            1 -> try {
                if (task.isSuccessful) {
                    Objects.toString(task.result)
                    val token: String? = task.result as String?
                    if (token != null) {
                        AnalyticsTracker.fcmToken = token
                        ConsentState.updateToken(token, softUpdate = false)
                    }
                }
            } catch (e: Exception) {
                e.message
            }

            else -> task.isSuccessful
        }
    }
}
