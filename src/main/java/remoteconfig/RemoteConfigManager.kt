/*
 * Separates callers from the remote config backend; TaskScheduler implements it over Firebase
 * Remote Config.
 */
package remoteconfig

/**
 * The app's remote config. [initialize] fetches and activates its values at start-up;
 * [observeDomains] hands on the API domain list: [onUpdate] gets it each time values are active,
 * [onFirstInitialization] runs instead while none are yet.
 */
interface RemoteConfigManager {
    fun initialize()

    fun observeDomains(onFirstInitialization: () -> Unit, onUpdate: (List<String>) -> Unit)
}
