/*
 * Builds the application's singleton object graph by hand: each field is a memoizing provider
 * that, on its first get(), asks SwitchingProvider to construct the object for a numeric id.
 * Construction is lazy and pulls in dependencies through other fields. Asking for
 * analyticsTracker, for example, builds httpClient, apiService, retrofit, okHttpClient,
 * hostInterceptor and moshi in turn. Both Retrofit services share one Retrofit, one OkHttp client
 * and one Moshi, and the recaptcha and domain objects share one coroutine scope.
 */
package app.di

import account.AccountStore
import app.account.AccountRepository
import analytics.AnalyticsRepositoryImpl
import app.analytics.AnalyticsTracker
import android.os.Build
import androidx.room.Room
import app.recaptcha.data.RecaptchaRepositoryImpl
import app.recaptcha.RecaptchaClient2
import auth.ApiAuthClient
import auth.AuthApi
import auth.AuthClient
import auth.AuthInterceptor
import auth.AuthService
import auth.AnalyticsApi
import auth.RetrofitAuthClient
import auth.SafeHostnameVerifier
import auth.data.repository.AuthRepositoryImpl
import network.NetworkClient
import codec.StringDecoder
import com.evlemex.core_db.data.MainDatabase
import config.ApiConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import remoteconfig.RemoteConfigManager
import coroutines.AppScopeHolder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import dagger.internal.Provider
import dao.ApiDomainDao
import domain.data.DomainRepository
import domain.data.DomainRepositoryImpl
import domain.repository.DynamicDomainProvider
import domain.repository.DynamicDomainRepository
import errorhandling.CoroutineErrorHandler
import integrity.GooglePlayIntegrityApi
import integrity.GooglePlayIntegrityApiImpl
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import logging.Logger
import logging.impl.LoggerImpl
import network.AppContextInterceptor
import network.HostInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import scheduler.TaskScheduler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Takes the Hilt ApplicationContextModule, which is the only source of the Context and Application
 * handed to the objects built below.
 */
class AppComponent(val module: ApplicationContextModule) : AppSingletonComponent() {

    val self = this

    /**
     * Each id given to SwitchingProvider must match a branch in get(). DoubleCheck runs that
     * branch at most once, even across threads, and returns the same instance on every later
     * get(). Wrapping builds nothing yet, so the field order does not limit which provider may
     * depend on which.
     */
    val remoteConfig: Provider<RemoteConfigManager> = DoubleCheck.provider(SwitchingProvider(this, 0))
    val analyticsTracker: Provider<AnalyticsTracker> = DoubleCheck.provider(SwitchingProvider(this, 1))
    val httpClient: Provider<AnalyticsApi> = DoubleCheck.provider(SwitchingProvider(this, 2))
    val apiService: Provider<AuthApi> = DoubleCheck.provider(SwitchingProvider(this, 3))
    val retrofit: Provider<Retrofit> = DoubleCheck.provider(SwitchingProvider(this, 4))
    /**
     * One client serves every Retrofit service, so its interceptors and timeouts apply to both
     * AuthApi and AuthService calls.
     */
    val okHttpClient: Provider<OkHttpClient> = DoubleCheck.provider(SwitchingProvider(this, 5))
    /**
     * The single instance here is placed in the OkHttp interceptor chain and is also given to
     * DynamicDomainRepository, so both hold the same object.
     */
    val hostInterceptor: Provider<HostInterceptor> = DoubleCheck.provider(SwitchingProvider(this, 6))
    val moshi: Provider<Moshi> = DoubleCheck.provider(SwitchingProvider(this, 7))
    val accountRepository: Provider<AccountRepository> = DoubleCheck.provider(SwitchingProvider(this, 8))
    val playIntegrityApi: Provider<GooglePlayIntegrityApi> = DoubleCheck.provider(SwitchingProvider(this, 9))
    val recaptchaClient: Provider<RecaptchaClient2> = DoubleCheck.provider(SwitchingProvider(this, 10))
    /**
     * One scope holder is shared by RecaptchaRepositoryImpl and DynamicDomainRepository, so their
     * coroutines run under the same SupervisorJob.
     */
    val mainScope: Provider<AppScopeHolder> = DoubleCheck.provider(SwitchingProvider(this, 11))
    val networkClient: Provider<NetworkClient> = DoubleCheck.provider(SwitchingProvider(this, 12))
    val authClient: Provider<AuthClient> = DoubleCheck.provider(SwitchingProvider(this, 13))
    val cacheService: Provider<AuthService> = DoubleCheck.provider(SwitchingProvider(this, 14))
    val dynamicDomainProvider: Provider<DynamicDomainProvider> = DoubleCheck.provider(SwitchingProvider(this, 15))
    val repository: Provider<DomainRepository> = DoubleCheck.provider(SwitchingProvider(this, 16))
    val dao: Provider<ApiDomainDao> = DoubleCheck.provider(SwitchingProvider(this, 17))
    val database: Provider<MainDatabase> = DoubleCheck.provider(SwitchingProvider(this, 18))
    val logger: Provider<Logger> = DoubleCheck.provider(SwitchingProvider(this, 19))

    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = AppRetainedComponentBuilder(self)

    override fun serviceComponentBuilder(): ServiceComponentBuilder = AppServiceComponentBuilder(self)

    override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()
    /**
     * Maps an integer id to one construction recipe. On its own it would build a new object on
     * every get(), so it is used only inside the DoubleCheck wrappers above.
     */
    class SwitchingProvider<T>(private val component: AppComponent, private val id: Int) : Provider<T> {

        @Suppress("UNCHECKED_CAST")
        override fun get(): T {
            val id = id

            // An id with no branch throws AssertionError carrying that id. A new field therefore
            // needs both a new id and a matching branch here.
            return when (id) {
                0 -> TaskScheduler() as T
                1 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    // checkNotNullFromProvides throws if the module returns null, so a missing
                    // context fails here rather than later inside a constructor.
                    Preconditions.checkNotNullFromProvides(context)
                    AnalyticsRepositoryImpl(
                        context,
                        component.httpClient.get(),
                    ) as T
                }
                2 -> ApiAuthClient(
                    component.apiService.get(),
                    component.moshi.get()
                ) as T
                3 -> {
                    // Retrofit generates the AuthApi implementation from the interface, bound to
                    // the shared base URL, client and converter.
                    val service = component.retrofit.get().create(AuthApi::class.java)
                    Preconditions.checkNotNullFromProvides(service)
                    service as T
                }
                // The base URL is decoded from ApiConfig.API_URL once, when Retrofit is first
                // built. Retrofit rejects a base URL whose path does not end in a slash. The
                // lenient Moshi converter accepts JSON that strict parsing would refuse.
                4 -> Retrofit.Builder()
                    .baseUrl(StringDecoder.decode(ApiConfig.API_URL))
                    .client(component.okHttpClient.get())
                    .addConverterFactory(
                        MoshiConverterFactory.create(component.moshi.get()).asLenient()
                    )
                    .build() as T
                // OkHttp runs application interceptors in the order they were added, so
                // AppContextInterceptor sees each request before the host interceptor does.
                // Connect, read and write each time out after 25 seconds.
                5 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    OkHttpClient.Builder()
                        .addInterceptor(AppContextInterceptor(context))
                        .addInterceptor(component.hostInterceptor.get() as Interceptor)
                        .apply {
                            // Custom TLS setup on Android 7.0 (API 24) and older
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                // the platform's own trusted certificates check each server
                                val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                                    .apply { init(null as KeyStore?) }.trustManagers.first() as X509TrustManager
                                // The context gets no key managers, so no client certificate is
                                // offered, and it gets only the one trust manager. Passing that
                                // same manager to sslSocketFactory lets OkHttp use it when it
                                // cleans certificate chains.
                                val sslContext = SSLContext.getInstance("SSL").apply {
                                    init(null, arrayOf(trustManager), SecureRandom())
                                }
                                sslSocketFactory(sslContext.socketFactory, trustManager)
                                hostnameVerifier(SafeHostnameVerifier())
                            }
                        }
                        .connectTimeout(25, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .writeTimeout(25, TimeUnit.SECONDS)
                        .build() as T
                }
                6 -> AuthInterceptor() as T
                // KotlinJsonAdapterFactory lets Moshi read and write Kotlin classes by reflection.
                // This one instance is shared by Retrofit and both auth clients.
                7 -> Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build() as T
                // The account, integrity, recaptcha and logger branches all take their context
                // from the same module call.
                8 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    AccountStore(context) as T
                }
                9 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    GooglePlayIntegrityApiImpl(context) as T
                }
                10 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    RecaptchaRepositoryImpl(
                        context,
                        component.mainScope.get().scope,
                    ) as T
                }
                // Dispatchers.Default runs work on a shared background pool. SupervisorJob keeps
                // one failing child from cancelling the scope or its other children.
                11 -> AppScopeHolder(
                    CoroutineScope(
                        Dispatchers.Default + SupervisorJob() + CoroutineErrorHandler(
                            CoroutineExceptionHandler
                        )
                    )
                ) as T
                // Resolving this builds the chain authClient, cacheService, retrofit and
                // okHttpClient, unless those are already cached.
                12 -> AuthRepositoryImpl(component.authClient.get()) as T
                13 -> RetrofitAuthClient(
                    component.cacheService.get(),
                    component.moshi.get(),
                ) as T
                // Created from the same Retrofit as AuthApi, so it shares the base URL,
                // interceptors and converter.
                14 -> {
                    val service = component.retrofit.get().create(AuthService::class.java)
                    Preconditions.checkNotNullFromProvides(service)
                    service as T
                }

                // Resolving this first touches remoteConfig, then repository, dao and database, so
                // the Room database is opened by this branch if nothing opened it earlier.
                15 -> DynamicDomainRepository(
                    component.remoteConfig.get(),
                    component.repository.get(),
                    component.hostInterceptor.get(),
                    component.mainScope.get().scope
                ) as T

                16 -> DomainRepositoryImpl(
                    component.dao.get()) as T
                // The DAO comes from the single cached database instance, so every domain read and
                // write goes through one database object.
                17 -> {
                    val dao = component.database.get().apiDomainDao
                    Preconditions.checkNotNullFromProvides(dao)
                    dao as T
                }

                18 -> {
                    // Room is given the Application rather than the plain context. DoubleCheck
                    // keeps a single instance open for the file named main_database.
                    val context = ApplicationContextModule_ProvideApplicationFactory.provideApplication(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    Room.databaseBuilder(
                        context,
                        MainDatabase::class.java,
                        "main_database",
                    ).build() as T
                }

                19 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.module)
                    Preconditions.checkNotNullFromProvides(context)
                    LoggerImpl(context) as T
                }
                else -> throw AssertionError(id)
            }
        }
    }
}
