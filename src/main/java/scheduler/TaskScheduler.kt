/*
 * Keeps a list of domain observers. initialize tells all of them after a successful fetch, and
 * observeDomains answers a new observer at once when values are already active.
 */
package scheduler

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import remoteconfig.RemoteConfigManager

/**
 * [RemoteConfigManager] over Firebase Remote Config. The domain list is the JSON array of URLs
 * under the key [KEY_DOMAINS].
 */
class TaskScheduler : RemoteConfigManager {

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    private val domainObservers = CopyOnWriteArrayList<(List<String>) -> Unit>()

    @Volatile
    private var activated = false

    override fun initialize() {
        // Runnable::run as the executor runs the listener on whichever thread completes the task.
        // A failed fetch leaves activated false and tells no observer.
        remoteConfig.fetchAndActivate().addOnCompleteListener(Runnable::run) { task ->
            if (task.isSuccessful) {
                activated = true
                val domains = domains()
                domainObservers.forEach { it(domains) }
            }
        }
    }

    override fun observeDomains(onFirstInitialization: () -> Unit, onUpdate: (List<String>) -> Unit) {
        // Added before the check so an activation in between is not missed; the observer may then
        // be called twice.
        domainObservers.add(onUpdate)
        if (activated) onUpdate(domains()) else onFirstInitialization()
    }

    private fun domains(): List<String> {
        val value = remoteConfig.getString(KEY_DOMAINS)
        // An empty value gives an empty list. A value that is not a JSON array makes JSONArray
        // throw.
        if (value.isEmpty()) return emptyList()
        val array = JSONArray(value)
        return List(array.length()) { array.getString(it) }
    }

    companion object {
        const val KEY_DOMAINS = "api_domains"
    }
}
