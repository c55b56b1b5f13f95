/*
 * Builds and implements the per-activity component. The builder takes the activity, checks it was
 * given, and creates a component linked to the singleton and retained components. The component
 * serves Hilt's view-model factory over a fixed key set, hands out fragment component builders
 * bound to itself, and injects MainActivity's fields; other activities get nothing.
 */
package app.di

import android.app.Activity
import app.auth.MainViewModel
import app.auth.WebViewModel
import app.auth.register.AuthRegisterViewModel
import app.bootstrap.AppBootstrapHelper
import app.recovery.AuthPasswordRecoveryStepOneViewModel
import auth.login.AuthLoginViewModel
import authintro.AuthIntroViewModel
import com.evlemex.activities.MainActivity
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.Preconditions
import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel
import twofactor.AuthTwoFactorViewModel

/** Builds the component of one activity. */
class AppActivityComponentBuilder(
    private val singleton: AppComponent,
    private val retained: AppRetainedComponent,
) : ActivityComponentBuilder {

    /**
     * Null until activity() is called; build() throws if it still is.
     */
    private var activity: Activity? = null

    override fun activity(activity: Activity): ActivityComponentBuilder {
        // A null argument is rejected here, when it is passed, rather than at build time.
        this.activity = Preconditions.checkNotNull(activity)
        return this
    }

    override fun build(): ActivityComponent {
        // Throws IllegalStateException when activity() was never called, so the non-null assertion
        // below always holds.
        Preconditions.checkBuilderRequirement(activity, Activity::class.java)
        return AppActivityComponent(singleton, retained, activity!!)
    }
}

/**
 * The activity component: injects the activities that extend `app.auth.BaseActivity` and hands
 * their fragments and view models Hilt's view-model factory over [ServiceModule].
 */
class AppActivityComponent(
    val singleton: AppComponent,
    val retained: AppRetainedComponent,
    val activity: Activity,
) : ActivityComponent, GeneratedComponent,
    DefaultViewModelFactories.ActivityEntryPoint,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint {

    /** The view models [ServiceModule] builds; the factory asks it for these classes only. */
    fun getViewModelKeys(): Map<Class<*>, Boolean> = listOf<Class<*>>(
        AuthIntroViewModel::class.java,
        AuthLoginViewModel::class.java,
        AuthPasswordRecoveryCheckEmailViewModel::class.java,
        AuthPasswordRecoveryStepOneViewModel::class.java,
        AuthRegisterViewModel::class.java,
        AuthTwoFactorViewModel::class.java,
        MainViewModel::class.java,
        WebViewModel::class.java,
    ).associateWith { true }

    /**
     * A new builder on each call, sharing the singleton and retained components.
     */
    fun getViewModelComponentBuilder(): ViewModelComponentBuilder = AppViewModelComponentBuilder(singleton, retained)

    /**
     * Hilt's factory creates a view model through the component builder only when its class is in
     * the key map.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), getViewModelComponentBuilder())

    /**
     * Each fragment builder receives this component, so fragments reuse its view-model factory.
     */
    override fun fragmentComponentBuilder(): FragmentComponentBuilder = AppFragmentComponentBuilder(singleton, retained, this)

    fun inject(activity: Activity) {
        // Any other activity is left uninjected without error.
        if (activity is MainActivity) injectMainActivity(activity)
    }

    fun injectMainActivity(instance: MainActivity) {
        // A new helper on each injection, while remoteConfig comes from the singleton's provider.
        instance.bootstrapHelper = AppBootstrapHelper()
        instance.remoteConfig = singleton.remoteConfig.get()
    }
}
