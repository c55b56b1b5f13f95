/*
 * Calls the component's NetworkClient directly, below the use cases, and checks how each backend
 * answer maps to a LoginResult. RegisterSuccess carries a session or Unit, and RegisterFailure
 * carries either ApiError.ErrorDetails with the server's message and code or a common error type
 * when no answer arrives. Each test sets up users, captcha marks or a stopped server first. It
 * then reads failures through a helper that throws on a success, so the wrong result type fails
 * the test.
 */
package auth.data.repository

import app.api.ApiError
import app.di.AppComponent
import app.login.LoginResult
import backend.StubBackend
import com.evlemex.App
import kotlinx.coroutines.runBlocking
import model.AuthSession
import network.NetworkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StubBackendRule

/** AuthRepositoryImpl -> RetrofitAuthClient -> Retrofit, as AppComponent builds them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryImplTest {
    @get:Rule
    val backendRule = StubBackendRule()
    private val server get() = backendRule.server
    private lateinit var repository: NetworkClient

    @Before
    fun setUp() {
        val component = (RuntimeEnvironment.getApplication() as App).generatedComponent() as AppComponent
        repository = component.networkClient.get()
    }

    /**
     * The two-factor code and recaptcha token default to empty strings, and the analytics map has
     * a single gaid entry.
     */
    private suspend fun login(email: String, password: String, twoFactorCode: String = "", recaptcha: String = "") =
        repository.loginUser(recaptcha, email, password, twoFactorCode, "", "en", "8", mapOf("gaid" to "0"))

    /**
     * A success makes this cast throw ClassCastException, failing the test.
     */
    private fun <E> failure(result: LoginResult<*, E>): E = (result as LoginResult.RegisterFailure).error

    @Test
    fun loginAnswersASessionTwoFactorOrTheRefusal() = runBlocking {
        val user = server.addUser("ann@example.com", "secret123")
        val session = (login("ann@example.com", "secret123") as LoginResult.RegisterSuccess).session
        // The session's loginUserId is the id the stub gave the user when it was added.
        assertEquals(user.id, session.loginUserId)
        assertEquals(false, session.requiresVerification)
        assertNotNull(session.userToken)

        // Non-zero codes in a successful answer.
        assertEquals(ApiError.ErrorDetails("Wrong e-mail or password", StubBackend.WRONG_PASSWORD), failure(login("ann@example.com", "wrong")))
        // Only the code is compared for an unknown user, not the message.
        assertEquals(StubBackend.UNKNOWN_USER, (failure(login("nobody@example.com", "secret123")) as ApiError.ErrorDetails).code)

        // Two-factor: the flag without a token, then the mailed code gives the session.
        server.addUser("tom@example.com", "secret123", twoFactor = true)
        val pending: AuthSession = (login("tom@example.com", "secret123") as LoginResult.RegisterSuccess).session
        assertEquals(true, pending.requiresVerification)
        assertNull(pending.userToken)
        val code = server.codeFor("tom@example.com")!!
        // The same login, now with the code the server recorded, returns a session with a token.
        assertNotNull((login("tom@example.com", "secret123", code) as LoginResult.RegisterSuccess).session.userToken)
    }

    @Test
    fun aMissingRecaptchaTokenIsRefusedInTheErrorBody() = runBlocking {
        server.addUser("eve@example.com", "secret123")
        server.markCaptcha("eve@example.com", StubBackend.Captcha.REQUIRED)
        assertEquals(ApiError.ErrorDetails("Wrong or missing reCAPTCHA token", StubBackend.WRONG_TOKEN), failure(login("eve@example.com", "secret123")))
        // A fresh random suffix makes each token distinct; the assertion below shows such a token
        // passes for a REQUIRED user.
        val token = "recaptcha:key:login:" + java.util.UUID.randomUUID()
        assertTrue(login("eve@example.com", "secret123", recaptcha = token) is LoginResult.RegisterSuccess)
    }

    @Test
    fun registerCreatesTheAccountOnce() = runBlocking {
        val first = repository.registerNewUser("", "new@example.com", "secret123", "PROMO", "en", "", "8", emptyMap())
        assertEquals(server.user("new@example.com")!!.id, (first as LoginResult.RegisterSuccess).session.userId)
        // The second registration with the same address is refused as EMAIL_TAKEN.
        val again = repository.registerNewUser("", "new@example.com", "secret123", "", "en", "", "8", emptyMap())
        assertEquals(StubBackend.EMAIL_TAKEN, (failure(again) as ApiError.ErrorDetails).code)
        val noPassword = repository.registerNewUser("", "other@example.com", "", "", "en", "", "8", emptyMap())
        // An empty password is refused as BAD_REQUEST with the server's message.
        assertEquals(ApiError.ErrorDetails("E-mail and password are required", StubBackend.BAD_REQUEST), failure(noPassword))
    }

    @Test
    fun passwordIsSetWithTheMailedCode() = runBlocking {
        server.addUser("kim@example.com", "secret123")
        // A reset for an address the server does not know fails with UNKNOWN_USER.
        assertEquals(StubBackend.UNKNOWN_USER, (failure(repository.passwordReset("", "x@example.com", "en", emptyMap())) as ApiError.ErrorDetails).code)
        assertEquals(LoginResult.RegisterSuccess(Unit), repository.passwordReset("", "kim@example.com", "en", emptyMap()))
        val code = server.codeFor("kim@example.com")!!
        // Four zeros before the real code make a longer code that cannot match, which gives
        // WRONG_CODE.
        val wrongCode = repository.passwordSet("", "kim@example.com", "0000$code", "newpass1", "newpass1", emptyMap())
        assertEquals(StubBackend.WRONG_CODE, (failure(wrongCode) as ApiError.ErrorDetails).code)
        assertEquals(LoginResult.RegisterSuccess(Unit), repository.passwordSet("", "kim@example.com", code, "newpass1", "newpass1", emptyMap()))
        // Logging in with the new password succeeds, so the set call really changed it.
        assertTrue(login("kim@example.com", "newpass1") is LoginResult.RegisterSuccess)
    }

    @Test
    fun socialLoginCreatesTheAccountOnFirstSignIn() = runBlocking {
        // A local function makes both calls send identical arguments, and the nested runBlocking
        // simply blocks inside the outer one.
        fun signIn() = runBlocking { repository.socialLoginUser("", "google-token-ann", "google", "8", "en", "", "8", emptyMap()) }
        val first = (signIn() as LoginResult.RegisterSuccess).session
        val second = (signIn() as LoginResult.RegisterSuccess).session
        // isRegistered is true only on the call that created the account, and both sessions belong
        // to the same user.
        assertEquals(true, first.isRegistered)
        assertEquals(false, second.isRegistered)
        assertEquals(first.loginUserId, second.loginUserId)
    }

    @Test
    fun anUnreachableServerIsUnknown() = runBlocking {
        server.addUser("ann@example.com", "secret123")
        // With the server stopped no answer arrives, and both login and reset map that to UNKNOWN.
        server.stop()
        assertEquals(ApiError.CommonErrorType.UNKNOWN, failure(login("ann@example.com", "secret123")))
        assertEquals(ApiError.CommonErrorType.UNKNOWN, failure(repository.passwordReset("", "ann@example.com", "en", emptyMap())))
    }
}
