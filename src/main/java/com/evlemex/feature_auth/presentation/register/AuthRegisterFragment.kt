/*
 * Runs the account registration screen. It binds the email, password and promo inputs to
 * AuthRegisterViewModel, sends typing, focus and clicks to it, and draws the view model's flows
 * back onto the layout. Google and Facebook sign-in results arrive through the listener callbacks.
 * When a result carries the required credentials, the fragment first requests a Play Integrity
 * token, then hands the credentials and that token (or null if the request fails) to the view
 * model. The binding exists only from onViewCreated to onDestroyView, so all later access goes
 * through the nullable reference.
 */
package com.evlemex.feature_auth.presentation.register

import app.deeplink.AnalyticsTracker
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.auth.register.AuthRegisterViewModel
import app.auth.register.EmailInputBinder
import app.auth.register.EmailTextWatcher
import app.auth.register.FirstFieldTextUpdater
import app.auth.register.FocusBackgroundListener
import app.auth.register.ErrorTextUpdater
import app.auth.register.FragmentContextRefresher
import app.auth.register.HiltFragmentBase
import app.auth.register.IntegrityTokenDateSaver
import app.auth.register.LoadingStateUpdater
import app.auth.register.PasswordInputBinder
import app.auth.register.PasswordTextWatcher
import app.auth.register.PasswordVisibilityToggle
import app.auth.register.PromoTextWatcher
import app.auth.register.RegisterClickListener
import app.auth.register.SecondFieldTextUpdater
import app.auth.register.StateIconUpdater
import app.auth.register.ThirdFieldTextUpdater
import app.login.SwitchClickListener
import com.evlemex.App
import com.evlemex.feature_auth.R
import app.base.BackPressHandler
import app.base.collectFlow
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentRegisterBinding
import facebookauth.FacebookAuth
import facebookauth.FacebookAuthListener
import googleauth.GoogleAuth
import googleauth.GoogleAuthListener
import app.locale.ExternalLinkHelper
import app.locale.TextHelper
import integrity.GooglePlayIntegrityApi
import integrity.IntegrityResultListener
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import links.LinkClickSpan
import underline.setUnderlinedText
import app.ui.LanguageChangeListener
import callbacks.OnSocialLoginClickListener
import textspan.ClickableText
import android.text.style.UnderlineSpan
import app.ui2.KeyboardAndVibration
import app.ui2.EditTextExtensions

@AndroidEntryPoint
class AuthRegisterFragment : HiltFragmentBase(R.layout.fragment_register), LanguageChangeListener, OnSocialLoginClickListener, GoogleAuthListener, FacebookAuthListener, BackPressHandler {
    companion object {
        const val defaultRequestCode: Int = 0
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView so the fragment does not keep the view
     * tree after it is destroyed; outside that window it is null, which is why every use goes
     * through ?.
     */
    @JvmField
    var binding: FragmentRegisterBinding? = null
    /**
     * Scoped to this fragment by viewModels(), so it survives configuration changes but is cleared
     * when the fragment is finally removed.
     */
    val viewModel: AuthRegisterViewModel by viewModels()
    @Inject lateinit var googleAuth: GoogleAuth
    @Inject lateinit var facebookAuth: FacebookAuth
    @Inject lateinit var googlePlayIntegrityApi: GooglePlayIntegrityApi

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed to both helpers, Facebook first, with no filtering by request
        // code at this level.
        facebookAuth.handleActivityResult(requestCode, resultCode, data)
        googleAuth.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Unregistered when the fragment itself is destroyed, not when only its view goes away, so
        // a back-stack round trip keeps the Facebook registration.
        facebookAuth.unregister()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Hides the keyboard each time the screen comes back to the foreground.
        activity?.let { KeyboardAndVibration.hideKeyboard(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentRegisterBinding.bind(view)
        // Registration and prepare() happen here, before any click can reach
        // onSocialLoginGoogleClicked or any social result can trigger a token request.
        googleAuth.register(this)
        googlePlayIntegrityApi.prepare()
        binding?.apply {
            // The login button, back button, underlined login link and loginText all pop the back
            // stack, returning to the screen underneath.
            loginButton.setOnClickListener { parentFragmentManager.popBackStack() }
            languagePicker.setOnLanguageChangeListener(this@AuthRegisterFragment)
            backButton.setOnClickListener { parentFragmentManager.popBackStack() }
            alreadyRegisteredTitle.setUnderlinedText(
                getString(R.string.register_already_registered),
                "",
                ClickableText(getString(R.string.register_login)) { parentFragmentManager.popBackStack() }
            )
            // submitButton and statusIcon share RegisterClickListener, passing 1 and 0
            // respectively.
            submitButton.setOnClickListener(RegisterClickListener(this@AuthRegisterFragment, 1))
            statusIcon.setOnClickListener(RegisterClickListener(this@AuthRegisterFragment, 0))
            inputEmail.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> viewModel.onEmailFocusChanged(hasFocus) }
            inputPassword.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> viewModel.onPasswordFocusChanged(hasFocus) }
            // Unlike email and password, the promo field's focus changes are not reported to the
            // view model.
            inputPromo.onFocusChangeListener = FocusBackgroundListener()
            inputEmail.addTextChangedListener(EmailTextWatcher(this@AuthRegisterFragment))
            inputPassword.addTextChangedListener(PasswordTextWatcher(this@AuthRegisterFragment))
            inputPromo.addTextChangedListener(PromoTextWatcher(this@AuthRegisterFragment))
            EditTextExtensions.setOnDoneListener(inputPromo)
            loginText.setOnClickListener { parentFragmentManager.popBackStack() }
            passwordToggle.setOnClickListener(SwitchClickListener(this@AuthRegisterFragment, 5))
            agreementText.setOnClickListener { viewModel.onAgreementClicked() }
            val agreement = getString(R.string.register_agreement)
            // URL spans of the agreement text are replaced by in-app click spans
            val spannable = TextHelper.fromHtmlCompat(agreement) as Spannable
            // For example, if the agreement HTML holds two links, two URLSpans are found, and each
            // range gets an UnderlineSpan plus a LinkClickSpan.
            val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in spans) {
                val spanStart = spannable.getSpanStart(span)
                val spanEnd = spannable.getSpanEnd(span)
                spannable.setSpan(UnderlineSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Start and end were read before removal because a span's bounds can no longer be
                // queried once it is removed; removing the URLSpan leaves LinkClickSpan as the
                // only click handler on that range.
                spannable.removeSpan(span)
                // span.url is captured now, while requireContext() runs only when the link is
                // clicked.
                spannable.setSpan(LinkClickSpan { ExternalLinkHelper.openUrlExternally(requireContext(), span.url) }, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            agreementText.text = spannable
            // LinkMovementMethod routes touches on the text to the click spans; without it the
            // spans would not respond.
            agreementText.movementMethod = LinkMovementMethod.getInstance()
        }

        binding?.apply {
            // Each collectFlow call subscribes one view-model flow to a view update; the binder
            // and updater classes receive the current binding as this.
            collectFlow(viewModel.emailFieldState) { EmailInputBinder(it, this).bind() }
            collectFlow(viewModel.passwordFieldState) { PasswordInputBinder(it, this).bind() }
            collectFlow(viewModel.isPasswordVisible) { passwordToggle.isSelected = it }
            // isPasswordVisible is collected twice: once to mark the toggle as selected and once
            // for PasswordVisibilityToggle.
            collectFlow(viewModel.isPasswordVisible) { PasswordVisibilityToggle(it, this).apply() }
            collectFlow(viewModel.isRegisterEnabled) { registerButton.isEnabled = it }
            // The updater objects are cast to suspend function types to match the collector
            // parameter of collectFlow.
            collectFlow(viewModel.email, FirstFieldTextUpdater(this, null) as suspend (String) -> Unit)
            collectFlow(viewModel.password, SecondFieldTextUpdater(this, null) as suspend (String) -> Unit)
            collectFlow(viewModel.promo, ThirdFieldTextUpdater(this, null) as suspend (String) -> Unit)
            collectFlow(viewModel.uiState, StateIconUpdater(this, null) as suspend (AuthRegisterViewModel.UiState) -> Unit)
            collectFlow(viewModel.uiMessage) { ErrorTextUpdater(it, this, this@AuthRegisterFragment).update() }
            collectFlow(viewModel.loadingState) { loading ->
                registerButton.isEnabled = !loading && viewModel.isRegisterEnabled.value
                if (loading) activity?.let { KeyboardAndVibration.hideKeyboard(it) }
            }
            // A second collector of loadingState runs alongside the one above.
            collectFlow(viewModel.loadingState, LoadingStateUpdater(this@AuthRegisterFragment, null) as suspend (Boolean) -> Unit)
            collectFlow(viewModel.loadingDoneEvent, FragmentContextRefresher(this@AuthRegisterFragment, null) as suspend (Unit) -> Unit)
            // Each navigation event saves the integrity token date; the event value itself is not
            // used.
            collectFlow(viewModel.navigateEvent) { IntegrityTokenDateSaver(this@AuthRegisterFragment).saveIntegrityTokenDate() }
        }

        // Social login is offered only when Google sign-in is available
        if (!googleAuth.isAvailable(App.appContext)) {
            binding?.socialLoginBox?.visibility = View.GONE
        } else {
            binding?.socialLoginBox?.visibility = View.VISIBLE
            // The WhatsApp entry inside the social box is always hidden on this screen.
            binding?.socialLoginBox?.findViewById<LinearLayout>(com.evlemex.customViews.R.id.llWhatsapp)?.visibility = View.GONE
            binding?.socialLoginBox?.findViewById<LinearLayout>(com.evlemex.customViews.R.id.llGoogle)?.visibility = if(!googleAuth.isAvailable(App.appContext))View.GONE else View.VISIBLE
            // The whole box uses this fragment as its click listener.
            binding?.socialLoginBox?.setOnClickListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, including returns from the back stack.
        AnalyticsTracker.logScreenView("/register/")
    }

    override fun onGoogleAuthFailed() {
        // Fills the shared auth error string with the Google-specific message and shows it through
        // the view model.
        viewModel.showError(requireContext().getString(R.string.login_auth_error_msg, getString(R.string.social_login_google_error)))
    }

    override fun recreateActivity() {
        // Reached through LanguageChangeListener, which is set on languagePicker in onViewCreated;
        // recreating the activity also rebuilds this fragment's view.
        activity?.recreate()
    }

    override fun onFacebookAuthDataSuccess(email: String?, token: String?) {
        // Only the Facebook token is required; email may be null and is passed on unchanged. A
        // null token is routed to onFacebookAuthFailed.
        if (token != null) {
            // The integrity request starts in a coroutine on the IO dispatcher. Whichever listener
            // callback fires then calls the view model, so registration goes ahead without an
            // integrity token when the request fails.
            CoroutineScope(Dispatchers.IO).launch {
                googlePlayIntegrityApi.requestIntegrityToken(false, object : IntegrityResultListener {
                    override fun onSuccess(newToken: String?) {
                        viewModel.registerWithFacebook(email, token, newToken)
                    }

                    override fun onFailure(exception: Exception?) {
                        exception?.message
                        viewModel.registerWithFacebook(email, token, null)
                    }
                }) }
        } else {
            onFacebookAuthFailed()
        }
    }

    override fun onGoogleAuthSuccess(email: String?, token: String?) {
        // Both email and token must be non-null here, which is stricter than the Facebook path.
        if (email != null && token != null) {
            CoroutineScope(Dispatchers.IO).launch {
                googlePlayIntegrityApi.requestIntegrityToken(false, object : IntegrityResultListener {
                    override fun onSuccess(newToken: String?) {
                        viewModel.registerWithGoogle(email, token, newToken)
                    }

                    override fun onFailure(exception: Exception?) {
                        exception?.message
                        viewModel.registerWithGoogle(email, token, null)
                    }
                }) }
        } else {
            onGoogleAuthFailed()
        }
    }

    override fun onSocialLoginGoogleClicked() {
        // Does nothing unless Google sign-in is available. Focus is cleared from all three inputs
        // before sign-in starts, so no field stays active behind the sign-in flow.
        if (googleAuth.isAvailable(App.appContext)) {
            activity?.let { KeyboardAndVibration.hideKeyboard(it) }
            binding?.inputPassword?.clearFocus()
            binding?.inputEmail?.clearFocus()
            binding?.inputPromo?.clearFocus()
            // signIn is launched in lifecycleScope, so the coroutine is tied to the fragment's
            // lifecycle.
            lifecycleScope.launch {
                googleAuth.signIn(this@AuthRegisterFragment)
            }
        }
    }

    override fun onFacebookAuthFailed() {
        // Same error formatting as the Google path, with the Facebook-specific message.
        viewModel.showError(requireContext().getString(R.string.login_auth_error_msg, getString(R.string.social_login_facebook_error)))
    }

    override fun onBackPressed(): Boolean {
        // Returns true only when the language list was open and has just been collapsed; false
        // leaves back handling to the host.
        if (binding?.languagePicker?.isLangListVisible() == true) {
            binding?.languagePicker?.collapse()
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The picker's list is rebuilt on every configuration change delivered to this fragment.
        binding?.languagePicker?.buildList()
    }
}
