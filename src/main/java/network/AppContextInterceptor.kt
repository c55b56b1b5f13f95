/*
 * Adds two headers to every outgoing request before passing it down the chain.
 */
package network

import android.content.Context
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/** Tells the server which app and language a request comes from. */
class AppContextInterceptor(private val context: Context) : Interceptor {
    /**
     * header() replaces any value already set. The locale is read on every request, so a language
     * change applies to the next call.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("X-App-Package", context.packageName)
            .header("Accept-Language", Locale.getDefault().toLanguageTag())
            .build()
    )
}
