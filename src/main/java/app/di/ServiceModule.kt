/*
 * Wires eight authentication view models to factories that build them from dependencies held by an
 * AppComponent. Each IndexedProvider carries a fixed index, and its get() switches on that index
 * to build one view model together with the use cases it needs. Every dependency comes from the
 * component's providers. buildProviders() registers the providers in a map keyed by view model
 * class name, so looking up a class name yields the provider that creates that class. Every view
 * model built here that takes a SavedStateHandle gets the one passed to this module.
 */
package app.di

import androidx.lifecycle.SavedStateHandle
import app.auth.MainViewModel
import app.auth.WebViewModel
import app.auth.register.AuthRegisterViewModel
import app.data.RepositoryReader
import app.recovery.AuthPasswordRecoveryStepOneViewModel
import auth.login.AuthLoginViewModel
import authintro.AuthIntroViewModel
import dagger.hilt.android.ViewModelLifecycle
import dagger.internal.LazyClassKeyMap
import dagger.internal.MapBuilder
import dagger.internal.Provider
import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel
import app.registration.LoginUseCase
import app.registration.RegistrationUseCase
import app.registration.ResetPasswordUseCase
import app.registration.SetPasswordUseCase
import app.registration.SocialLoginUseCase
import app.registration.WebviewFallbackCheck
import app.install.SendInstallEventUseCase as DataQualityMonitor
import app.services.FeedState
import twofactor.AuthTwoFactorViewModel

class ServiceModule(
    val component: AppComponent,
    viewModelLifecycle: ViewModelLifecycle,
    val savedStateHandle: SavedStateHandle,
) : BaseModule() {

    /**
     * Each index must match the get() branch that builds the class this provider is registered
     * under in buildProviders(). For example, index 0 is put under AuthIntroViewModel, and branch
     * 0 builds AuthIntroViewModel. The index, not the property name, decides what is built.
     */
    val sessionProvider = IndexedProvider<Any>(component, this, 0)
    val dashboardProvider = IndexedProvider<Any>(component, this, 1)
    val pageProvider = IndexedProvider<Any>(component, this, 2)
    val walletProvider = IndexedProvider<Any>(component, this, 3)
    val sessionStoreProvider = IndexedProvider<Any>(component, this, 4)
    val profileProvider = IndexedProvider<Any>(component, this, 5)
    val authProvider = IndexedProvider<Any>(component, this, 6)
    val tokenProvider = IndexedProvider<Any>(component, this, 7)

    /**
     * Keys are class names from Class.getName, not Class objects, and LazyClassKeyMap exposes the
     * string-keyed map as Map<Class<*>, Any>. A view model class left out of these puts has no
     * provider in the result, even if get() can build it.
     */
    override fun buildProviders(): Map<Class<*>, Any> {
        // The builder capacity is 8, one per put below; change it when adding or removing a
        // provider.
        val builder = MapBuilder.newMapBuilder<String, Any>(8)
        builder.put(AuthIntroViewModel::class.java.name, sessionProvider)
        builder.put(AuthLoginViewModel::class.java.name, dashboardProvider)
        builder.put(AuthPasswordRecoveryCheckEmailViewModel::class.java.name, pageProvider)
        builder.put(AuthPasswordRecoveryStepOneViewModel::class.java.name, walletProvider)
        builder.put(AuthRegisterViewModel::class.java.name, sessionStoreProvider)
        builder.put(AuthTwoFactorViewModel::class.java.name, profileProvider)
        builder.put(MainViewModel::class.java.name, authProvider)
        builder.put(WebViewModel::class.java.name, tokenProvider)
        return LazyClassKeyMap.of(builder.build())
    }

    // Creates the instance registered under [index].
    class IndexedProvider<T>(
        scope: AppComponent,
        container: ServiceModule,
        val index: Int,
    ) : Provider<T> {

        /**
         * scope is the same AppComponent as module.component, because ServiceModule passes its own
         * component to each provider it creates, so branches can read either one.
         */
        val component = scope
        val module = container

        /**
         * Builds a new instance on every call and caches nothing, and it calls each dependency's
         * get() again each time. Whether two view models share a dependency therefore depends on
         * the component's providers. Any index outside 0 to 7 reaches else and throws
         * AssertionError carrying that index. The cast to T is unchecked, so a wrong T fails only
         * where the result is used.
         */
        override fun get(): T = when (index) {
            0 -> AuthIntroViewModel(component.accountRepository.get()) as T
            1 -> AuthLoginViewModel(module.savedStateHandle, buildLoginUseCase(module), buildSocialLoginUseCase(module), buildWebviewFallbackCheck(module)) as T
            2 -> {
                // Branches 2 and 3 build different use cases from the same four dependencies. Only
                // branch 4 also passes the account repository.
                val registration = SetPasswordUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                AuthPasswordRecoveryCheckEmailViewModel(module.savedStateHandle, registration, buildWebviewFallbackCheck(module)) as T
            }
            3 -> {
                val registration = ResetPasswordUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                AuthPasswordRecoveryStepOneViewModel(registration, buildWebviewFallbackCheck(module)) as T
            }
            4 -> {
                val registration = RegistrationUseCase(
                    module.component.recaptchaClient.get(),
                    module.component.networkClient.get(),
                    module.component.accountRepository.get(),
                    module.component.analyticsTracker.get(),
                    module.component.dynamicDomainProvider.get(),
                )
                AuthRegisterViewModel(registration, buildSocialLoginUseCase(module), buildWebviewFallbackCheck(module)) as T
            }
            5 -> AuthTwoFactorViewModel(module.savedStateHandle, buildLoginUseCase(module), buildWebviewFallbackCheck(module)) as T
            6 -> {
                val account = component.accountRepository.get()
                val dataQualityMonitor = DataQualityMonitor(module.component.analyticsTracker.get(), module.component.dynamicDomainProvider.get())
                MainViewModel(account, dataQualityMonitor) as T
            }
            7 -> {
                val feedState = FeedState(module.component.accountRepository.get(), module.component.analyticsTracker.get(), module.component.dynamicDomainProvider.get())
                WebViewModel(feedState, RepositoryReader(module.component.logger.get())) as T
            }
            else -> throw AssertionError(index)
        }
    }

    companion object {
        @JvmStatic
        fun buildLoginUseCase(module: ServiceModule): LoginUseCase {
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
        fun buildSocialLoginUseCase(module: ServiceModule): SocialLoginUseCase {
            val component = module.component
            return SocialLoginUseCase(
                component.recaptchaClient.get(),
                component.networkClient.get(),
                component.accountRepository.get(),
                component.analyticsTracker.get(),
                component.dynamicDomainProvider.get(),
            )
        }

        @JvmStatic
        fun buildWebviewFallbackCheck(module: ServiceModule): WebviewFallbackCheck =
            WebviewFallbackCheck(module.component.accountRepository.get())
    }

    object ProviderIds {
        const val DEFAULT_INDEX = 0
    }
}
