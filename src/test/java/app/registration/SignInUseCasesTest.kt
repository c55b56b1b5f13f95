/*
 * Builds each sign-in use case by hand from the component's recaptcha client, network client,
 * account repository, analytics tracker and domain provider, and runs it against the stub backend.
 * The use cases answer through callbacks, so outcome() turns each call into one value: every
 * callback completes the same CompletableDeferred with a marker string or the error it received,
 * and the test compares that value. Users, captcha marks and mailed codes are set up on the stub
 * server before each call, and the account repository is read afterwards to see what was stored.
 */
package app.registration

import app.account.TokenLifetime
import app.api.ApiError
import app.captcha.RecaptchaToken
import app.di.AppComponent
import app.install.SendInstallEventUseCase
import backend.StubBackend
import com.evlemex.App
import com.google.android.recaptcha.Recaptcha
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StubBackendRule

/** The sign-in use cases, built from AppComponent's objects as ServiceModule builds them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class SignInUseCasesTest {
    @get:Rule
    val backendRule = StubBackendRule()
    private val server get() = backendRule.server
    private lateinit var component: AppComponent

    @Before
    fun setUp() {
        // JUnit applies rules before @Before, so the component belongs to the application of this
        // test's run.
        component = (RuntimeEnvironment.getApplication() as App).generatedComponent() as AppComponent
    }

    @After
    fun tearDown() {
        // unreachableFor is static, so resetting it keeps one test's recaptcha failures from
        // carrying into the next.
        Recaptcha.unreachableFor = 0
    }

    private val account get() = component.accountRepository.get()

    private fun loginUseCase() = LoginUseCase(
        component.recaptchaClient.get(), component.networkClient.get(), component.accountRepository.get(),
        component.analyticsTracker.get(), component.dynamicDomainProvider.get(),
    )

    /** Runs [start] and waits for the outcome it completes. */
    private fun outcome(start: suspend (CompletableDeferred<Any?>) -> Unit): Any? = runBlocking {
        // complete() keeps only the first value, so the first callback to fire decides the
        // outcome.
        val result = CompletableDeferred<Any?>()
        start(result)
        // When no callback fires, withTimeout throws after 20 s instead of hanging the test.
        withTimeout(20_000) { result.await() }
    }

    /**
     * Success and failure become markers, and with two-factor required it is the failure callback
     * that fires; resultCallback passes the error itself.
     */
    private fun login(email: String, password: String, rememberMe: Boolean = true) = outcome { result ->
        loginUseCase().execute(email, password, rememberMe, "", null, "en",
            successCallback = { result.complete("signed in") },
            failureCallback = { result.complete("two-factor") },
            resultCallback = { result.complete(it) })
    }

    @Test
    fun loginStoresTheSessionAndSendsTwoFactorToItsScreen() {
        server.addUser("ann@example.com", "secret123")
        server.addUser("tom@example.com", "secret123", twoFactor = true)

        assertEquals("two-factor", login("tom@example.com", "secret123"))
        // A login that needs a second factor stores no account, because no session token comes
        // back yet.
        assertFalse(account.hasAccount())

        assertEquals("signed in", login("ann@example.com", "secret123"))
        assertTrue(account.isSignedIn)
        assertEquals(TokenLifetime.REUSABLE, account.getTokenLifetime())
        // The stored password is the session token the stub issues, which starts with tok-.
        assertTrue(account.getPassword()!!.startsWith("tok-"))
    }

    @Test
    fun rememberMeOffStoresADisposableSession() {
        server.addUser("ann@example.com", "secret123")
        assertEquals("signed in", login("ann@example.com", "secret123", rememberMe = false))
        assertEquals(TokenLifetime.DISPOSABLE, account.getTokenLifetime())
    }

    @Test
    fun anExistingSessionIsKept() {
        server.addUser("ann@example.com", "secret123")
        account.addAccount("old@example.com", "old-token", TokenLifetime.LEGACY, null)
        assertEquals("signed in", login("ann@example.com", "secret123"))
        // The account already present is left as it was, token and lifetime included, even though
        // the login succeeds.
        assertEquals("old-token", account.getPassword())
        assertEquals(TokenLifetime.LEGACY, account.getTokenLifetime())
    }

    @Test
    fun aWrongTokenAnswerIsRetriedOnceWithARecaptchaToken() {
        server.addUser("eve@example.com", "secret123")
        // With REQUIRED, the first try without a token is refused and the retry that carries one
        // passes.
        server.markCaptcha("eve@example.com", StubBackend.Captcha.REQUIRED)
        assertEquals("signed in", login("eve@example.com", "secret123"))

        server.addUser("bot@example.com", "secret123")
        server.markCaptcha("bot@example.com", StubBackend.Captcha.REJECTED)
        // The retry carries a token; refused again, the error goes to the callback.
        assertEquals(ApiError.ErrorDetails("Wrong or missing reCAPTCHA token", StubBackend.WRONG_TOKEN), login("bot@example.com", "secret123"))
    }

    @Test
    fun aRecaptchaClientThatGaveUpGetsANewRoundOfTriesOnTheNextSignIn() {
        server.addUser("eve@example.com", "secret123")
        server.markCaptcha("eve@example.com", StubBackend.Captcha.REQUIRED)
        // Six failures: five use up the first sign-in and the sixth is the first try of the next
        // one. Five tries two seconds apart leave four gaps, about 8 s, inside outcome's 20 s
        // timeout.
        Recaptcha.unreachableFor = 6
        // five tries fail, two seconds apart: the sign-in ends with the client's error
        assertEquals(RecaptchaToken.CLIENT, login("eve@example.com", "secret123"))
        // the next sign-in tries again: one more failure, then a client
        assertEquals("signed in", login("eve@example.com", "secret123"))
    }

    @Test
    fun registerSignsTheNewUserIn() {
        val registration = RegistrationUseCase(
            component.recaptchaClient.get(), component.networkClient.get(), component.accountRepository.get(),
            component.analyticsTracker.get(), component.dynamicDomainProvider.get(),
        )
        val result = outcome { result ->
            registration.runRequest("", "new@example.com", "secret123", "", "en", "", emptyMap(),
                { result.complete("registered") }, { result.complete(it) })
        }
        assertEquals("registered", result)
        // The server now has the user, and the new session is stored as reusable.
        assertTrue(server.user("new@example.com") != null)
        assertEquals(TokenLifetime.REUSABLE, account.getTokenLifetime())
    }

    @Test
    fun passwordResetMailsACodeThatSetsTheNewPassword() {
        server.addUser("kim@example.com", "secret123")
        val reset = ResetPasswordUseCase(
            component.recaptchaClient.get(), component.networkClient.get(), component.analyticsTracker.get(),
            component.dynamicDomainProvider.get(),
        )
        assertEquals("mailed", outcome { result ->
            reset.resetPassword("kim@example.com", "en", { result.complete("mailed") }, { result.complete(it) })
        })

        val set = SetPasswordUseCase(
            component.recaptchaClient.get(), component.networkClient.get(), component.analyticsTracker.get(),
            component.dynamicDomainProvider.get(),
        )
        // The reset code is read from the server's record for the address.
        val code = server.codeFor("kim@example.com")!!
        assertEquals("set", outcome { result ->
            set.execute("kim@example.com", code, "newpass1", "newpass1", { result.complete("set") }, { result.complete(it) })
        })
        // The server's record shows the new password after the set call.
        assertEquals("newpass1", server.user("kim@example.com")!!.password)
    }

    @Test
    fun socialLoginCreatesTheAccountOnFirstSignIn() {
        val social = SocialLoginUseCase(
            component.recaptchaClient.get(), component.networkClient.get(), component.accountRepository.get(),
            component.analyticsTracker.get(), component.dynamicDomainProvider.get(),
        )
        val firstSignIn = outcome { result ->
            social.execute("ann@example.com", "8", "google-token-ann@example.com", "google", "en", "",
                { isNew -> result.complete(isNew) }, { result.complete(it) })
        }
        // The success callback gets isNew, which is true on the call that created the account.
        assertEquals(true, firstSignIn)
        assertTrue(account.isSignedIn)
    }

    @Test
    fun theInstallEventIsSent() {
        val sendInstallEvent = SendInstallEventUseCase(component.analyticsTracker.get(), component.dynamicDomainProvider.get())
        // The use case is invoked directly as a function.
        assertEquals("sent", outcome { result ->
            sendInstallEvent("8", "1.290", { result.complete("sent") }, { result.complete(it) })
        })
        assertEquals(1, server.installEvents.size)
        // The JSON body carries the first argument as bl_app_id.
        assertTrue(server.installEvents[0].body.contains("\"bl_app_id\":\"8\""))
    }
}
