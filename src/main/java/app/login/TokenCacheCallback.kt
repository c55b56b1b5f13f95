package app.login

import com.facebook.h_2
import com.facebook.l_2

class TokenCacheCallback(private val callback: GraphRequestHelper.ResultCallback, private val accessToken: String) : h_2.b {
    /**
     * An error wins over data, and data is cached before onSuccess. Having neither throws
     * IllegalStateException.
     */
    override fun a(response: l_2) {
        response.c?.let { error ->
            callback.onFailure(error.t)
        } ?: response.d?.let { jsonObject ->
            TokenJsonCache.cache[accessToken] = jsonObject
            callback.onSuccess(jsonObject)
        } ?: throw IllegalStateException("Required value was null.")
    }
}
