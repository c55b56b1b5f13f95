/*
 * Checks under Robolectric that the Hilt graph behind AppComponent reaches every screen. Each
 * navigation destination must get its view model with its arguments passed through, and
 * activities, fragments and a service must get their injected fields. A screen is reached by
 * navigating MainActivity's nav host, idling the looper and reading the fragment it then shows.
 * Identity checks with assertSame show that an entry point holds the very object the component
 * hands out.
 */
package app.di

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import app.auth.MainViewModel
import app.auth.WebViewModel
import app.auth.register.AuthRegisterViewModel
import app.recovery.AuthPasswordRecoveryStepOneViewModel
import auth.login.AuthLoginViewModel
import authintro.AuthIntroViewModel
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import com.evlemex.feature_auth.presentation.twoFactor.AuthTwoFactorFragment
import com.evlemex.services.AuthenticatorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel
import twofactor.AuthTwoFactorViewModel
import testing.StubBackendRule
import testing.idle
import testing.launchMain

@RunWith(RobolectricTestRunner::class)
class AppComponentTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val component get() = app.generatedComponent() as AppComponent

    private fun startMain(): MainActivity = launchMain().get()

    /** Opens [destination] in the activity's nav host and returns the screen shown. */
    private fun MainActivity.open(destination: Int, vararg args: Pair<String, Any?>): Fragment {
        // The cast assumes the layout's nav host is a NavHostFragment, and fails the test
        // otherwise.
        val host = supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
        // bundleOf turns the pairs into destination arguments, which view models read through
        // SavedStateHandle.
        host.navController.navigate(destination, bundleOf(*args))
        // Navigation commits its fragment transaction asynchronously, so the looper has to run
        // before the new screen can be read.
        idle()
        // The !! fails the test when no destination is shown.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /** The view model [owner] gets as its screen's `by viewModels()` gets it. */
    private inline fun <reified T : ViewModel> viewModelOf(owner: androidx.lifecycle.ViewModelStoreOwner): T =
        ViewModelProvider(owner)[T::class.java]

    @Test
    fun eachScreenGetsItsViewModelFromTheGraph() {
        val activity = startMain()
        assertNotNull(viewModelOf<MainViewModel>(activity))

        // The start destination is already shown after launch and is read without navigating.
        val intro = (activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!
        assertNotNull(viewModelOf<AuthIntroViewModel>(intro))

        // The screen's arguments reach the view model's SavedStateHandle.
        val login = viewModelOf<AuthLoginViewModel>(activity.open(R.id.detailsFragment, "email" to "a@example.com"))
        // emailState starts from the email argument given to the destination.
        assertEquals("a@example.com", login.emailState.value)
        assertNotNull(login.socialLoginUseCase)

        val twoFactor = activity.open(R.id.twoFactorFragment, "login" to "a@example.com", "password" to "secret1", "remember" to true)
        assertNotNull(viewModelOf<AuthTwoFactorViewModel>(twoFactor))

        val register = viewModelOf<AuthRegisterViewModel>(activity.open(R.id.registerFragment))
        assertNotNull(register.registrationUseCase)
        // The two view models get separate use case instances, not one shared object.
        assertNotSame(login.socialLoginUseCase, register.socialLoginUseCase)

        assertNotNull(viewModelOf<AuthPasswordRecoveryStepOneViewModel>(activity.open(R.id.recoveryStepOneFragment)).resetPasswordUseCase)
        val checkEmail = viewModelOf<AuthPasswordRecoveryCheckEmailViewModel>(activity.open(R.id.checkEmailFragment, "email" to "b@example.com"))
        assertEquals("b@example.com", checkEmail.email.value)

        // Only create() runs; the view model can be obtained once the activity exists.
        val web = Robolectric.buildActivity(WebViewActivity::class.java).create().get()
        assertNotNull(viewModelOf<WebViewModel>(web))
    }

    @Test
    fun entryPointsGetTheirInjectedFields() {
        val activity = startMain()
        // The activity holds the same object the component returns, not a separately built one.
        assertSame(component.remoteConfig.get(), activity.remoteConfig)
        assertNotNull(activity.bootstrapHelper)

        val login = activity.open(R.id.detailsFragment) as AuthLoginFragment
        assertNotNull(login.googleAuth)
        assertNotNull(login.facebookAuth)
        assertSame(component.playIntegrityApi.get(), login.googlePlayIntegrityApi)

        val register = activity.open(R.id.registerFragment) as AuthRegisterFragment
        assertNotNull(register.googleAuth)
        assertNotNull(register.facebookAuth)
        assertSame(component.playIntegrityApi.get(), register.googlePlayIntegrityApi)

        // remember is left out here, and the screen still opens with login and password alone.
        val twoFactor = activity.open(R.id.twoFactorFragment, "login" to "a@example.com", "password" to "secret1") as AuthTwoFactorFragment
        assertSame(component.playIntegrityApi.get(), twoFactor.googlePlayIntegrityApi)

        // Hilt injects a service in onCreate, so create() alone is enough.
        val service = Robolectric.buildService(AuthenticatorService::class.java).create().get()
        assertNotNull(service.googleLogout)
    }
}
