package app.deeplink

import app.consent.ConsentState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.perf.FirebasePerfRegistrar
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import j3.e_2
import j3.t_2
import k3.n_2
import java.util.Objects

/**
 * One class serves several callbacks; kind picks the branch in both d and onComplete.
 */
class TaskResultCallback(
    val kind: Int,
) :
    OnCompleteListener<Any>,
    e_2 {
    override fun d(container: t_2): Any {
        // Kinds 0 to 4 each have their own branch; any other value uses the last one.
        return when (kind) {
            0 -> n_2.INSTANCE
            1 -> TransportRegistrar.b(container)
            2 -> FirebaseInstallationsRegistrar.a(container)
            3 -> FirebasePerfRegistrar.a(container)
            4 -> FirebaseSessionsRegistrar.f(container)
            else -> FirebaseSessionsRegistrar.b(container)
        }
    }

    override fun onComplete(task: Task<Any>) {
        when (kind) {
            // Kind 0 keeps the result only on success with a non-null result.
            0 -> if (task.isSuccessful && task.result != null) {
                AnalyticsTracker.installationId = task.result.toString()
            }

            // Any exception, including a failed String cast, is caught and dropped, so fcmToken
            // stays unchanged.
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
