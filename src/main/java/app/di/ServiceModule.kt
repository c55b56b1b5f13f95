package app.di

import A4.E_2
import androidx.lifecycle.C_2
import app.checks.SizeChecks
import app.collect.FrozenMap
import app.data.RepositoryReader
import app.inject.InstanceProvider
import app.inject.ProviderMap
import app.registration.LoginUseCase
import app.registration.RegistrationUseCase
import app.registration.ResetPasswordUseCase
import app.registration.SetPasswordUseCase
import app.registration.SocialLoginUseCase
import app.registration.WebviewFallbackCheck
import app.services.DataQualityMonitor
import app.services.FeedState

/**
 * Exposes eight instance providers under fixed string keys. Each provider builds a new object
 * graph on every get() call.
 */
class ServiceModule(
    val component: AppComponent,
    view: ModuleScope,
    val owner: C_2,
) : BaseModule() {

    /**
     * The index passed here picks the branch in IndexedProvider.get, so each index must stay
     * paired with the key it is registered under in buildProviders.
     */
    val sessionProvider = IndexedProvider<Any>(component, this, 0)
    val dashboardProvider = IndexedProvider<Any>(component, this, 1)
    val pageProvider = IndexedProvider<Any>(component, this, 2)
    val walletProvider = IndexedProvider<Any>(component, this, 3)
    val sessionStoreProvider = IndexedProvider<Any>(component, this, 4)
    val profileProvider = IndexedProvider<Any>(component, this, 5)
    val authProvider = IndexedProvider<Any>(component, this, 6)
    val tokenProvider = IndexedProvider<Any>(component, this, 7)

    override fun buildProviders(): ProviderMap<Any> {
        // The size check and the builder capacity both use 8, one per put below; change them
        // together when adding or removing a provider.
        SizeChecks.checkNonNegative(8, "expectedSize")
        val builder = FrozenMap.Builder<Any, Any>(8)
        builder.put("s5.c", sessionProvider)
        builder.put("t5.y", dashboardProvider)
        builder.put("q5.t", pageProvider)
        builder.put("w5.o", walletProvider)
        builder.put("x5.s", sessionStoreProvider)
        builder.put("y5.n", profileProvider)
        builder.put("A4.i", authProvider)
        builder.put("A4.E", tokenProvider)
        // Keys must be distinct, and each key maps to the provider whose index builds that type.
        return ProviderMap(builder.build())
    }

    // Creates the instance registered under [index].
    class IndexedProvider<T>(
        scope: AppComponent,
        container: ServiceModule,
        val index: Int,
    ) : InstanceProvider<T> {

        val component = scope
        val module = container

        /**
         * Indices 0..7 each build one type; any other index throws. Shared dependencies are
         * fetched from the component on every call, and the helper-built use cases are new each
         * time, so two products never share one.
         */
        override fun get(): T = when (index) {
            0 -> s5.c_2(component.accountRepository.get()) as T
            // Each helper call builds its own use case instance, so this product gets a separate
            // LoginUseCase, SocialLoginUseCase and WebviewFallbackCheck.
            1 -> t5.y_2(module.owner, buildApiClient(module), buildHttpClient(module), buildAccountRepository(module)) as T
            2 -> {
                val registration = SetPasswordUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                q5.t_2(module.owner, registration, buildAccountRepository(module)) as T
            }
            3 -> {
                val registration = ResetPasswordUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                w5.o_2(registration, buildAccountRepository(module)) as T
            }
            4 -> {
                val registration = RegistrationUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.accountRepository.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                x5.s_2(registration, buildHttpClient(module), buildAccountRepository(module)) as T
            }
            5 -> y5.n_2(module.owner, buildApiClient(module), buildAccountRepository(module)) as T
            6 -> {
                val account = component.accountRepository.get()
                val dataQualityMonitor = DataQualityMonitor(module.component.analyticsTracker.get(), module.component.dynamicDomainProvider.get())
                A4.i_2(account, dataQualityMonitor) as T
            }
            7 -> {
                val feedState = FeedState(module.component.accountRepository.get(), module.component.analyticsTracker.get(), module.component.dynamicDomainProvider.get())
                E_2(feedState, RepositoryReader(module.component.logger.get())) as T
            }
            else -> throw AssertionError(index)
        }
    }

    /**
     * Helpers shared by several branches of IndexedProvider.get; each call constructs a fresh
     * object from the module's component.
     */
    companion object {
        @JvmStatic
        fun buildApiClient(module: ServiceModule): LoginUseCase {
            val component = module.component
            return LoginUseCase(
                component.recaptchaClient.get(),
                component.networkClient.get(),
                component.accountRepository.get(),
                component.analyticsTracker.get(),
                component.dynamicDomainProvider.get(),
            )
        }

        @JvmStatic
        fun buildHttpClient(module: ServiceModule): SocialLoginUseCase {
            val component = module.component
            return SocialLoginUseCase(
                component.recaptchaClient.get(),
                component.networkClient.get(),
                component.accountRepository.get(),
                component.analyticsTracker.get(),
                component.dynamicDomainProvider.get(),
            )
        }

        /**
         * Wraps the component's account repository; called once per product that needs it.
         */
        @JvmStatic
        fun buildAccountRepository(module: ServiceModule): WebviewFallbackCheck =
            WebviewFallbackCheck(module.component.accountRepository.get())
    }

    object ProviderIds {
        const val DEFAULT_INDEX = 0
    }
}
