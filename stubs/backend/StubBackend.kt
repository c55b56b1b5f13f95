/*
 * Stand-in for the app's backend API server, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) with its own in-memory users. It answers the requests of auth.AuthService
 * (form posts) and auth.AuthApi (JSON posts) with the JSON of the DTOs in
 * com.evlemex.core_network.data.dto: "code" 0 for success, another code with a message otherwise.
 * Tests start it in-process on a free port; `main` starts it for a tester (see README.md).
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class StubBackend(port: Int = 0) {
    /** What the server asks of a request about an account before answering it. */
    enum class Captcha {
        NONE,

        /** A valid reCAPTCHA token (see the reCAPTCHA stand-in in stubs/) is needed. */
        REQUIRED,

        /** Every request is refused as having a wrong token. */
        REJECTED,
    }

    class User(val id: String, val login: String, var password: String, val twoFactor: Boolean) {
        /** The promo code sent with the registration that created the account. */
        var promoCode: String? = null

        /** The Play Integrity token sent with the last social sign-in. */
        var integrityToken: String? = null
    }

    /** A request of the analytics API as the server got it. */
    class Event(val headers: Map<String, String>, val body: String)

    private val users = ConcurrentHashMap<String, User>()
    private val captcha = ConcurrentHashMap<String, Captcha>()
    private val codes = ConcurrentHashMap<String, String>()
    private val nextId = AtomicInteger(100_000)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val analyticsEvents = CopyOnWriteArrayList<Event>()
    val installEvents = CopyOnWriteArrayList<Event>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        route("/api/login", ::login)
        route("/api/register", ::register)
        route("/api/password/reset", ::passwordReset)
        route("/api/password/set", ::passwordSet)
        route("/api/social-login", ::socialLogin)
        server.createContext("/api/analytics") { exchange -> record(exchange, analyticsEvents) }
        server.createContext("/api/install-event") { exchange -> record(exchange, installEvents) }
        StubCabinet.register(server) { it in issuedTokens }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    fun addUser(email: String, password: String, twoFactor: Boolean = false): User =
        User(nextId.incrementAndGet().toString(), email, password, twoFactor).also { users[email] = it }

    fun user(email: String): User? = users[email]

    /** Marks the account of [login] (an e-mail, or a social token) for reCAPTCHA checks. */
    fun markCaptcha(login: String, mode: Captcha) {
        captcha[login] = mode
    }

    /** The last password-reset or two-factor code sent to [email], as a tester reads it from the mail. */
    fun codeFor(email: String): String? = codes[email]

    private class Answer(val status: Int, val fields: Map<String, Any?>)

    private fun ok(vararg fields: Pair<String, Any?>) = Answer(200, mapOf("code" to 0, "message" to "OK") + fields)

    private fun refused(code: Int, message: String) = Answer(200, mapOf("code" to code, "message" to message))

    private fun error(status: Int, code: Int, message: String) = Answer(status, mapOf("code" to code, "message" to message))

    private fun route(path: String, handler: (Map<String, String>) -> Answer) {
        server.createContext(path) { exchange ->
            val answer = if (exchange.requestMethod != "POST") error(405, 405, "POST only")
            else handler(form(exchange.requestBody.readBytes().decodeToString()))
            reply(exchange, answer)
        }
    }

    /** The refusal for a request about [login] whose reCAPTCHA token the server does not accept, or null. */
    private fun captchaRefusal(login: String, token: String?): Answer? {
        val refused = when (captcha[login] ?: Captcha.NONE) {
            Captcha.NONE -> false
            Captcha.REQUIRED -> !isValidRecaptchaToken(token)
            Captcha.REJECTED -> true
        }
        return if (refused) error(403, WRONG_TOKEN, "Wrong or missing reCAPTCHA token") else null
    }

    private fun login(form: Map<String, String>): Answer {
        val email = form["email"].orEmpty()
        val user = users[email] ?: return refused(UNKNOWN_USER, "No account with this e-mail")
        captchaRefusal(email, form["recaptcha_token"])?.let { return it }
        if (user.password != form["password"]) return refused(WRONG_PASSWORD, "Wrong e-mail or password")
        if (user.twoFactor) {
            val code = form["two_factor_code"].orEmpty()
            if (code.isEmpty()) {
                sendCode(email, "two-factor", 6)
                return ok("google2fa" to true)
            }
            if (code != codes[email]) return refused(WRONG_CODE, "Wrong code")
            codes.remove(email)
        }
        return ok("token" to newToken(), "cuid" to user.id, "google2fa" to false)
    }

    private fun register(form: Map<String, String>): Answer {
        val email = form["email"].orEmpty()
        val password = form["password"].orEmpty()
        if (email.isEmpty() || password.isEmpty()) return error(400, BAD_REQUEST, "E-mail and password are required")
        captchaRefusal(email, form["recaptcha_token"])?.let { return it }
        if (users.containsKey(email)) return refused(EMAIL_TAKEN, "This e-mail is already registered")
        val user = addUser(email, password).also { it.promoCode = form["promo_code"] }
        return ok("token" to newToken(), "cuid" to user.id)
    }

    private fun passwordReset(form: Map<String, String>): Answer {
        val email = form["email"].orEmpty()
        if (!users.containsKey(email)) return refused(UNKNOWN_USER, "No account with this e-mail")
        captchaRefusal(email, form["recaptcha_token"])?.let { return it }
        sendCode(email, "password reset", 4)
        return ok()
    }

    private fun passwordSet(form: Map<String, String>): Answer {
        val email = form["email"].orEmpty()
        val user = users[email] ?: return refused(UNKNOWN_USER, "No account with this e-mail")
        captchaRefusal(email, form["recaptcha_token"])?.let { return it }
        val code = form["code"].orEmpty()
        if (code.isEmpty() || code != codes[email]) return refused(WRONG_CODE, "Wrong code")
        val password = form["password"].orEmpty()
        if (password.isEmpty()) return error(400, BAD_REQUEST, "A new password is required")
        codes.remove(email)
        user.password = password
        return ok()
    }

    /** The provider's token stands for the account: the first sign-in with it creates the account. */
    private fun socialLogin(form: Map<String, String>): Answer {
        val token = form["social_token"].orEmpty()
        val provider = form["provider"].orEmpty()
        if (token.isEmpty() || provider.isEmpty()) return error(400, BAD_REQUEST, "A provider and its token are required")
        captchaRefusal(token, form["recaptcha_token"])?.let { return it }
        val key = "$provider:$token"
        val existing = users[key]
        val user = (existing ?: addUser(key, UUID.randomUUID().toString())).also { it.integrityToken = form["integrity_token"] }
        return ok("token" to newToken(), "cuid" to user.id, "is_register" to (existing == null))
    }

    private fun record(exchange: HttpExchange, into: MutableList<Event>) {
        if (exchange.requestMethod != "POST") return reply(exchange, error(405, 405, "POST only"))
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
        into.add(Event(headers, exchange.requestBody.readBytes().decodeToString()))
        reply(exchange, ok())
    }

    private fun sendCode(email: String, what: String, digits: Int) {
        val code = (1..digits).map { Random.nextInt(10) }.joinToString("")
        codes[email] = code
        println("[stub backend] $what code for $email: $code")
    }

    private val issuedTokens = ConcurrentHashMap.newKeySet<String>()

    private fun newToken() = ("tok-" + UUID.randomUUID()).also { issuedTokens.add(it) }

    private fun reply(exchange: HttpExchange, answer: Answer) {
        val body = json(answer.fields).encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val WRONG_PASSWORD = 1
        const val UNKNOWN_USER = 2
        const val WRONG_CODE = 3
        const val EMAIL_TAKEN = 4
        const val BAD_REQUEST = 5

        /** The app's ErrorKind.WRONG_TOKEN. */
        const val WRONG_TOKEN = 100

        /** Tokens of the reCAPTCHA stand-in: "recaptcha:<site key>:<action>:<random id>". */
        fun isValidRecaptchaToken(token: String?): Boolean {
            val parts = token?.split(":") ?: return false
            return parts.size == 4 && parts[0] == "recaptcha" && parts.drop(1).none { it.isBlank() } &&
                runCatching { UUID.fromString(parts[3]) }.isSuccess
        }

        private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
            val name = it.substringBefore("=")
            val value = it.substringAfter("=", "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

        private fun json(fields: Map<String, Any?>): String = fields.entries.joinToString(",", "{", "}") { (name, value) ->
            quote(name) + ":" + when (value) {
                null -> "null"
                is Number, is Boolean -> value.toString()
                else -> quote(value.toString())
            }
        }

        private fun quote(text: String): String = buildString {
            append('"')
            for (c in text) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}

/** Starts the server for a tester: `[port]` (default 8080), with a few accounts to sign in with. */
fun main(args: Array<String>) {
    val backend = StubBackend(args.firstOrNull()?.toInt() ?: 8080).start()
    backend.addUser("tester@example.com", "secret123")
    backend.addUser("twofactor@example.com", "secret123", twoFactor = true)
    backend.addUser("captcha@example.com", "secret123")
    backend.markCaptcha("captcha@example.com", StubBackend.Captcha.REQUIRED)
    println("[stub backend] listening on ${backend.baseUrl}")
    println("[stub backend] accounts (password secret123): tester@, twofactor@ (two-factor), captcha@ (reCAPTCHA) example.com")
}
