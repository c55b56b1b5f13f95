/*
 * Builds and implements the per-fragment component. The builder requires a fragment and ties it to
 * the activity component, whose view-model factory the fragment component reuses. Injection sets
 * the auth helpers and the Play Integrity API of the login, register and two-factor screens; other
 * fragments get nothing.
 */
package app.di

import androidx.fragment.app.Fragment
import app.auth.register.FragmentInjector
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import com.evlemex.feature_auth.presentation.twoFactor.AuthTwoFactorFragment
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.Preconditions
import facebookauth.FacebookAuth
import googleauth.GoogleAuth

/** Builds the component of one fragment. */
class AppFragmentComponentBuilder(
    private val singleton: AppComponent,
    private val retained: AppRetainedComponent,
    private val activityComponent: AppActivityComponent,
) : FragmentComponentBuilder {

    /**
     * Null until fragment() is called; build() throws if it still is.
     */
    private var fragment: Fragment? = null

    override fun fragment(fragment: Fragment): FragmentComponentBuilder {
        this.fragment = Preconditions.checkNotNull(fragment)
        return this
    }

    override fun build(): FragmentComponent {
        // Throws IllegalStateException when fragment() was never called, so the non-null assertion
        // below always holds.
        Preconditions.checkBuilderRequirement(fragment, Fragment::class.java)
        return AppFragmentComponent(singleton, retained, activityComponent, fragment!!)
    }
}

/** The fragment component: sets the @Inject fields of the screens and shares the activity's view-model factory. */
class AppFragmentComponent(
    val singleton: AppComponent,
    val retained: AppRetainedComponent,
    val activityComponent: AppActivityComponent,
    val fragment: Fragment,
) : FragmentComponent, GeneratedComponent, DefaultViewModelFactories.FragmentEntryPoint, FragmentInjector {

    /**
     * Delegating means a fragment and its activity share one key set and one view-model component
     * builder.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        activityComponent.getHiltInternalFactoryFactory()

    /** Called by `login.AuthBaseFragment` once per instance, on first attach. */
    fun inject(fragment: Fragment) {
        // Only the login and two-factor screens are handled here; the register screen is injected
        // through injectFragment.
        when (fragment) {
            is AuthLoginFragment -> {
                // The Google and Facebook helpers are created new for each fragment, while the
                // Play Integrity API comes from the singleton's provider.
                fragment.googleAuth = GoogleAuth()
                fragment.googlePlayIntegrityApi = singleton.playIntegrityApi.get()
                fragment.facebookAuth = FacebookAuth()
            }
            is AuthTwoFactorFragment -> fragment.googlePlayIntegrityApi = singleton.playIntegrityApi.get()
        }
    }

    /**
     * Called through FragmentInjector; sets the same three fields as for the login screen.
     */
    override fun injectFragment(fragment: AuthRegisterFragment) {
        fragment.googleAuth = GoogleAuth()
        fragment.facebookAuth = FacebookAuth()
        fragment.googlePlayIntegrityApi = singleton.playIntegrityApi.get()
    }
}
