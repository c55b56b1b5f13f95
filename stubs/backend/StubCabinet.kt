/*
 * Stand-in for the web cabinet the app's WebView shows, served by the stub backend under
 * /<language>/...: the cabinet page (for a session cookie that holds a token the server issued,
 * else a redirect to the login page), the login and register pages, and the logout URL that drops
 * the session cookie and goes to the login page.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

internal object StubCabinet {
    fun register(server: HttpServer, isSession: (String) -> Boolean) {
        server.createContext("/") { exchange ->
            val segments = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
            val language = segments.firstOrNull() ?: "en"
            val session = exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(";") }
                .map { it.trim() }
                .firstOrNull { it.startsWith("session=") }
                ?.substringAfter("=")
            when (segments.getOrNull(1)) {
                "cabinet" ->
                    if (session != null && isSession(session)) page(exchange, "Cabinet")
                    else redirect(exchange, "/$language/login")
                "login" -> page(exchange, "Log in")
                "register" -> page(exchange, "Sign up")
                "logout" -> {
                    exchange.responseHeaders.add("Set-Cookie", "session=; Max-Age=0; Path=/")
                    redirect(exchange, "/$language/login")
                }
                else -> {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
        }
    }

    private fun page(exchange: HttpExchange, title: String) {
        val body = "<html><head><title>$title</title></head><body><h1>$title</h1></body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }
}
