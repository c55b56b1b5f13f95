/*
 * An OkHttp interceptor whose target host can change while the app runs.
 */
package network

import okhttp3.Interceptor

/** Sends every request to the API host last given to [setCurrentHost]. */
interface HostInterceptor : Interceptor {
    fun setCurrentHost(host: String)
}
