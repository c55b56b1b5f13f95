/*
 * An OkHttp interceptor that sends each request to the host last given to setCurrentHost. It keeps
 * the scheme, port, path and query. Before any host is set, requests go out unchanged.
 */
package auth

import network.HostInterceptor
import okhttp3.Interceptor
import okhttp3.Response

/** The host interceptor: rewrites each request's host to the current API host, once one is set. */
class AuthInterceptor : HostInterceptor {
    /**
     * Volatile because the host is set on one thread and read on OkHttp's threads.
     */
    @Volatile
    private var currentHost: String? = null

    override fun setCurrentHost(host: String) {
        currentHost = host
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = currentHost
        if (host.isNullOrEmpty() || host == request.url.host) return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(request.url.newBuilder().host(host).build()).build())
    }
}
