/*
 * Reads the system property on every access, so a value set later still takes effect; when it is
 * unset, the built-in default is returned.
 */
package config

/**
 * The API address: a setting, not a secret. It points the app at the backend, here the stub
 * server on this machine (stubs/); the system property "api.url" sets it, as a test does with the
 * port its stub server listens on.
 */
object ApiConfig {
    @JvmStatic
    val API_URL: String
        get() = System.getProperty("api.url", "http://127.0.0.1:8080/")
}
