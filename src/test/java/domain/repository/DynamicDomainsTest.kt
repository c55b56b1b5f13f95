/*
 * Checks how sign-in uses a list of API domains, and two parts of the app's Room database. Each
 * domain test works in a fixed order. First, startWithDomains stores the list as a system property
 * and initializes the app's remote config. Next, login runs a LoginUseCase built from the app's DI
 * graph and blocks until one of its callbacks answers. Last, storedDomains reads back each
 * domain's blocked and active flags from the DAO. The property is JVM-wide, so tearDown removes it
 * after every test.
 */
package domain.repository

import android.database.sqlite.SQLiteDatabase
import androidx.room.InvalidationTracker
import app.api.ApiError
import app.di.AppComponent
import app.registration.LoginUseCase
import app.tasks.SwitchRunnable
import com.evlemex.App
import dagger.hilt.android.internal.modules.ApplicationContextModule
import domain.db.ApiDomainDbEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StubBackendRule

/**
 * Dynamic API domains: the domain list comes from the remote-config stand-in, the sign-in runs
 * through LoginUseCase as the app's DI graph builds it, against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class DynamicDomainsTest {
    @get:Rule
    val backendRule = StubBackendRule()
    /**
     * A getter rather than a stored value, since the rule only creates its server when each test
     * starts.
     */
    private val server get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var component: AppComponent

    @Before
    fun setUp() {
        // Read again for every test, from the application Robolectric builds for that test.
        component = app.generatedComponent() as AppComponent
    }

    @After
    fun tearDown() {
        // System properties outlive the test, so without this the next test would start with this
        // test's domain list.
        System.clearProperty("remoteconfig.api_domains")
    }

    /** Starts the app's remote config with these domains, as MainActivity does at start-up. */
    private fun startWithDomains(vararg urls: String) {
        System.setProperty("remoteconfig.api_domains", urls.joinToString(",", "[", "]") { "\"$it\"" })
        component.remoteConfig.get().initialize()
    }

    /**
     * Returns "signed in" when the success callback fires first; otherwise it returns whatever
     * value the result callback passes, such as ApiError.CommonErrorType.UNKNOWN when every domain
     * fails.
     */
    private fun login(email: String, password: String): Any? = runBlocking {
        val useCase = LoginUseCase(
            component.recaptchaClient.get(), component.networkClient.get(), component.accountRepository.get(),
            component.analyticsTracker.get(), component.dynamicDomainProvider.get(),
        )
        // Both callbacks complete the same deferred, and complete has no effect once it is done,
        // so only the first answer counts.
        val result = CompletableDeferred<Any?>()
        useCase.execute(email, password, true, "", null, "en",
            successCallback = { result.complete("signed in") },
            resultCallback = { result.complete(it) })
        // If neither callback ever fires, withTimeout throws after 30 seconds and the test fails
        // instead of hanging.
        withTimeout(30_000) { result.await() }
    }

    /**
     * Takes the component as an argument so the schema test can read through a freshly built
     * AppComponent.
     */
    private fun storedDomains(component: AppComponent): List<ApiDomainDbEntity> =
        runBlocking { withContext(Dispatchers.IO) { component.dao.get().getAllDomains() } }

    @Test
    fun anUnreachableDomainIsBlockedAndTheSignInSucceedsOnTheNext() {
        server.addUser("ann@example.com", "secret123")
        // The .invalid top-level domain never resolves, so the first domain always fails and only
        // the second can answer.
        startWithDomains("https://unreachable.invalid", "http://localhost")

        assertEquals("signed in", login("ann@example.com", "secret123"))

        val domains = storedDomains(component)
        // Stored rows keep the order the domains were given in; the failed domain ends up blocked,
        // and the one that answered is the only active one.
        assertEquals(listOf("https://unreachable.invalid", "http://localhost"), domains.map { it.domain })
        assertEquals(listOf(true, false), domains.map { it.blocked })
        assertEquals(listOf(false, true), domains.map { it.active })
    }

    @Test
    fun whenEveryDomainFailsTheNetworkErrorIsReported() {
        server.addUser("ann@example.com", "secret123")
        startWithDomains("https://unreachable.invalid", "https://unknown.invalid")

        assertEquals(ApiError.CommonErrorType.UNKNOWN, login("ann@example.com", "secret123"))
        assertEquals(listOf(true, true), storedDomains(component).map { it.blocked })
    }

    @Test
    fun aTableInvalidationTaskNotifiesTheDomainTablesObservers() {
        val tracker = component.database.get().invalidationTracker
        val notified = mutableListOf<Set<String>>()
        // The observer watches the table under the same name the task is handed below.
        tracker.addObserver(object : InvalidationTracker.Observer("qphujnhju") {
            override fun onInvalidated(tables: Set<String>) { notified.add(tables) }
        })
        // The assertion right after expects exactly one notice, naming only that table, by the
        // time run() returns.
        SwitchRunnable(3, tracker, arrayOf("qphujnhju")).run()
        assertEquals(listOf(setOf("qphujnhju")), notified)
    }

    @Test
    fun theSchemaCheckPassesOnTheDatabaseTheAppCreated() {
        server.addUser("ann@example.com", "secret123")
        startWithDomains("http://localhost")
        assertEquals("signed in", login("ann@example.com", "secret123"))
        // Closed so the file can be changed directly with SQLiteDatabase and then reopened by new
        // components.
        component.database.get().close()
        val file = app.getDatabasePath("main_database").path

        // Without Room's identity record, opening the database checks its table against the schema.
        SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("DROP TABLE room_master_table") }
        // A new AppComponent reopens the file; with only the identity table dropped, the stored
        // domain still reads back.
        assertEquals(listOf("http://localhost"), storedDomains(AppComponent(ApplicationContextModule(app))).map { it.domain })

        SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE room_master_table")
            // The identity table is dropped again to force the check, and the extra column makes
            // the table differ from the schema the app expects.
            it.execSQL("ALTER TABLE qphujnhju ADD COLUMN note TEXT")
        }
        // runCatching keeps the failure to open as a value, and the assertion prints it when its
        // message lacks "invalid schema".
        val error = runCatching { storedDomains(AppComponent(ApplicationContextModule(app))) }.exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("invalid schema"))
    }
}
