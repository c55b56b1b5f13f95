package app.di

import account.AccountRepository
import account.domain.AccountDataSource
import analytics.AnalyticsRepositoryImpl
import analytics.domain.AnalyticsRepository
import android.os.Build
import androidx.room.Room
import app.recaptcha.data.RecaptchaRepositoryImpl
import app.recaptcha.domain.RecaptchaRepository
import auth.ApiAuthClient
import auth.AuthApi
import auth.AuthClient
import auth.AuthInterceptor
import auth.AuthService
import auth.HttpClientProvider
import auth.RetrofitAuthClient
import auth.SafeHostnameVerifier
import auth.TrustAllManager
import auth.data.repository.AuthRepositoryImpl
import auth.domain.repository.AuthRepository
import com.evlemex.core_db.data.MainDatabase
import com.squareup.moshi.Moshi
import config.RemoteConfig
import coroutines.AppScopeHolder
import db.dao.ApiDomainDao
import domain.data.DomainRepository
import domain.data.DomainRepositoryImpl
import domain.repository.DynamicDomainProvider
import domain.repository.DynamicDomainRepository
import errorhandling.CoroutineErrorHandler
import integrity.GooglePlayIntegrityApi
import integrity.GooglePlayIntegrityApiImpl
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import logging.Logger
import logging.impl.LoggerImpl
import network.AppContextInterceptor
import network.host.HostInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import scheduler.TaskScheduler
import y7.F_2
import y7.I_2
import y7.L_2
import y7.Y_2

class AppComponent(val module: Q5.a_2) : AppSingletonComponent() {

    val self = this

    val remoteConfig: T5.c_2<RemoteConfig> = B.c_2.d(this, 0)
    val preferences: T5.c_2<AnalyticsRepository> = B.c_2.d(this, 1)
    val httpClient: T5.c_2<HttpClientProvider> = B.c_2.d(this, 2)
    val apiService: T5.c_2<AuthApi> = B.c_2.d(this, 3)
    val retrofit: T5.c_2<Retrofit> = B.c_2.d(this, 4)
    val okHttpClient: T5.c_2<OkHttpClient> = B.c_2.d(this, 5)
    val hostInterceptor: T5.c_2<HostInterceptor> = B.c_2.d(this, 6)
    val moshi: T5.c_2<Moshi> = B.c_2.d(this, 7)
    val dbProvider: T5.c_2<AccountDataSource> = B.c_2.d(this, 8)
    val deviceStorage: T5.c_2<GooglePlayIntegrityApi> = B.c_2.d(this, 9)
    val cacheStore: T5.c_2<RecaptchaRepository> = B.c_2.d(this, 10)
    val mainScope: T5.c_2<AppScopeHolder> = B.c_2.d(this, 11)
    val fileCache: T5.c_2<AuthRepository> = B.c_2.d(this, 12)
    val networkClient: T5.c_2<AuthClient> = B.c_2.d(this, 13)
    val cacheService: T5.c_2<AuthService> = B.c_2.d(this, 14)
    val localRepository: T5.c_2<DynamicDomainProvider> = B.c_2.d(this, 15)
    val repository: T5.c_2<DomainRepository> = B.c_2.d(this, 16)
    val dao: T5.c_2<ApiDomainDao> = B.c_2.d(this, 17)
    val database: T5.c_2<MainDatabase> = B.c_2.d(this, 18)
    val logger: T5.c_2<Logger> = B.c_2.d(this, 19)

    override fun a(): AppRetainedComponentBuilder = AppRetainedComponentBuilder(self)

    override fun c(): AppServiceComponentBuilder = AppServiceComponentBuilder(self)

    override fun b(): Z2.j_2 = Z2.j_2.u
    class SwitchingProvider<T>(private val component: AppComponent, private val id: Int) : T5.c_2<T> {

        @Suppress("UNCHECKED_CAST")
        override fun get(): T {
            val id = id

            return when (id) {
                0 -> TaskScheduler() as T
                1 -> {
                    val context = component.module.a
                    B.g_2.f(context)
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
                    val service = component.retrofit.get().create(AuthApi::class.java)
                    B.g_2.f(service)
                    service as T
                }
                4 -> Retrofit.Builder()
                    .baseUrl(J4.b.a(Constants.API_URL))
                    .client(component.okHttpClient.get())
                    .addConverterFactory(
                        MoshiConverterFactory.create(component.moshi.get()).asLenient()
                    )
                    .build() as T
                5 -> {
                    val context = component.module.a
                    B.g_2.f(context)
                    OkHttpClient.Builder()
                        .addInterceptor(AppContextInterceptor(context))
                        .addInterceptor(component.hostInterceptor.get() as Interceptor)
                        .apply {
                            // Custom TLS setup on Android 7.0 (API 24) and older
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                val trustManager = TrustAllManager()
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
                7 -> Moshi.Builder()
                    .add(K5.b())
                    .build() as T
                8 -> {
                    val context = component.module.a
                    B.g_2.f(context)
                    AccountRepository(context) as T
                }
                9 -> {
                    val context = component.module.a
                    B.g_2.f(context)
                    GooglePlayIntegrityApiImpl(context) as T
                }
                10 -> {
                    val context = component.module.a
                    B.g_2.f(context)
                    RecaptchaRepositoryImpl(
                        context,
                        component.mainScope.get().scope,
                    ) as T
                }
                11 -> AppScopeHolder(
                    I_2.a(
                        Y_2.a + L_2.a() + CoroutineErrorHandler(
                            F_2.a_2
                        )
                    )
                ) as T
                12 -> AuthRepositoryImpl(component.networkClient.get()) as T
                13 -> RetrofitAuthClient(
                    component.cacheService.get(),
                    component.moshi.get(),
                ) as T
                14 -> {
                    val service = component.retrofit.get().create(AuthService::class.java)
                    B.g_2.f(service)
                    service as T
                }

                15 -> DynamicDomainRepository(
                    component.remoteConfig.get(),
                    component.repository.get(),
                    component.hostInterceptor.get(),
                    component.mainScope.get().scope
                ) as T

                16 -> DomainRepositoryImpl(
                    component.dao.get()) as T
                17 -> {
                    val dao = component.database.get().apiDomainDao()
                    B.g_2.f(dao)
                    dao as T
                }

                18 -> {
                    val context = B.g_2.o(component.module.a)
                    B.g_2.f(context)
                    Room.databaseBuilder(
                        context,
                        MainDatabase::class.java,
                        "main_database",
                    ).build() as T
                }

                19 -> {
                    val context = component.module.a
                    B.g_2.f(context)
                    LoggerImpl(context) as T
                }
                else -> throw AssertionError(id)
            }
        }
    }
}
