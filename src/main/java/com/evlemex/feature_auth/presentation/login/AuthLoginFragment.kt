/*
 * Runs the login screen: it binds the layout, attaches input and click listeners that talk to
 * AuthLoginViewModel, and renders state by handing each view-model flow to a collector object.
 * Google and Facebook sign-in go through injected helpers that are registered in onViewCreated and
 * get activity results forwarded from onActivityResult. A successful provider sign-in triggers a
 * Play Integrity token request, and its callback passes the provider credentials plus the token,
 * or null if the request failed, to the view model. The nullable binding exists only between
 * onViewCreated and onDestroyView, so every access re-reads and null-checks it.
 */
package com.evlemex.feature_auth.presentation.login

import account.AnalyticsSink
import app.deeplink.AnalyticsTracker
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.evlemex.App
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView
import app.base.BackPressHandler
import app.ui.LanguageChangeListener
import callbacks.OnSocialLoginClickListener
import app.base.observeFlow
import databinding.FragmentAuthLoginBinding
import facebookauth.FacebookAuth
import facebookauth.FacebookAuthListener
import focus.PasswordFocusListener
import googleauth.GoogleAuth
import googleauth.GoogleAuthListener
import integrity.GooglePlayIntegrityApi
import integrity.IntegrityResultListener
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.LinkClickListener
import login.AuthBaseFragment
import auth.login.AuthLoginViewModel
import login.EmailFlowCollector
import login.EmailFocusListener
import login.EmailStatusCollector
import login.EmailTextWatcher
import login.ErrorEventCollector
import login.FieldClickListener
import login.FormValidCollector
import login.LoadingCollector
import login.LoginEventCollector
import login.NavClickListener
import login.NavigationEventCollector
import login.PasswordFlowCollector
import login.PasswordStatusCollector
import login.PasswordTextWatcher
import login.RememberCollector
import login.UiMessageCollector
import signin.SignInClickListener
import textspan.ClickableText
import underline.setUnderlinedText
import app.ui2.EditTextExtensions
import app.ui2.KeyboardAndVibration

/**
 * Acts as its own back-press handler, language-change target, listener for both auth providers and
 * social-login click listener, so the helpers and views it registers with call back into this one
 * instance.
 */
class AuthLoginFragment : AuthBaseFragment(R.layout.fragment_auth_login), BackPressHandler,
    LanguageChangeListener, GoogleAuthListener, FacebookAuthListener, OnSocialLoginClickListener {

    companion object {

        const val defaultState: Int = 0
    }

    val viewModel: AuthLoginViewModel by viewModels()

    /**
     * Set in onViewCreated and cleared in onDestroyView; outside that window it is null, which is
     * why each method copies it to a local and checks it before use.
     */
    @kotlin.jvm.JvmField
    public var binding: FragmentAuthLoginBinding? = null

    /**
     * lateinit, so reading it before injection has run throws
     * UninitializedPropertyAccessException; onViewCreated and onActivityResult both depend on
     * injection having happened first.
     */
    @Inject
    public lateinit var googleAuth: GoogleAuth

    @Inject
    public lateinit var googlePlayIntegrityApi: GooglePlayIntegrityApi

    @Inject
    public lateinit var facebookAuth: FacebookAuth

    /**
     * The same result goes to both providers whatever the requestCode, Facebook first and then
     * Google.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.facebookAuth.handleActivityResult(requestCode, resultCode, data)
        this.googleAuth.handleActivityResult(requestCode, resultCode, data)
    }

    public override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("/login/")
    }

    /**
     * The Facebook helper is unregistered here, in onDestroy, rather than with the view in
     * onDestroyView, and before the superclass call.
     */
    public override fun onDestroy() {
        this.facebookAuth.unregister()
        super.onDestroy()
    }

    /**
     * Dropping the binding after the view is destroyed keeps later callbacks, which all null-check
     * it, from touching dead views.
     */
    public override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    /**
     * The activity can be null once the fragment is detached, so the keyboard is hidden only when
     * one is present.
     */
    public override fun onPause() {
        super.onPause()
        val activity: Activity? = getActivity()
        if (activity != null) {
            KeyboardAndVibration.hideKeyboard(activity)
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.binding = FragmentAuthLoginBinding.bind(view)
        // Both helpers are registered before any click handler can start a sign-in, so their
        // success and failure callbacks reach this fragment.
        this.googleAuth.register(this)
        this.facebookAuth.register(this)
        // Prepared on every view creation, ahead of the integrity token request that follows a
        // provider sign-in.
        this.googlePlayIntegrityApi.prepare()
        val viewBinding: FragmentAuthLoginBinding? = this.binding
        if (viewBinding != null) {
            viewBinding.tvSignInLabel.setOnClickListener(SignInClickListener(2, this, viewBinding))
            viewBinding.languagePicker.setOnLanguageChangeListener(this)
            // NavClickListener is shared with the forgot-password link below; the integer
            // argument, 0 here and 1 there, is what tells the two instances apart.
            viewBinding.backButton.setOnClickListener(NavClickListener(this, 0))
            viewBinding.notRegisteredYetTitle.setUnderlinedText(getString(R.string.sign_up_screen_bottom_title), "", ClickableText(getString(R.string.sign_up_str), AnalyticsSink(this)))
            viewBinding.tvCreateAccount.setOnClickListener(FieldClickListener(this, 0))
            viewBinding.inputEmail.setOnFocusChangeListener(EmailFocusListener(this))
            viewBinding.inputPassword.setOnFocusChangeListener(PasswordFocusListener(this, 2))
            viewBinding.inputEmail.addTextChangedListener(EmailTextWatcher(this))
            viewBinding.inputPassword.addTextChangedListener(PasswordTextWatcher(this))
            // Attaches the done-key handling to the password field only, the last input on the
            // form.
            EditTextExtensions.setOnDoneListener(viewBinding.inputPassword)
            viewBinding.tvForgotPassword.setOnClickListener(NavClickListener(this, 1))
            viewBinding.linkText.setOnClickListener(LinkClickListener(this, 3))
            viewBinding.rememberMeCheckbox.setOnClickListener(FieldClickListener(this, 1))
        }
        val observedBinding: FragmentAuthLoginBinding? = this.binding
        if (observedBinding != null) {
            // Each collector captures this binding instance, not the field, so it keeps referring
            // to these views even after the field is cleared.
            observeFlow(this.viewModel.emailFiler, EmailFlowCollector(observedBinding, null))
            observeFlow(this.viewModel.emailValidator, EmailStatusCollector(observedBinding, null))
            observeFlow(this.viewModel.passwordFiler, PasswordFlowCollector(observedBinding, null))
            observeFlow(this.viewModel.passwordValidator, PasswordStatusCollector(observedBinding, null))
            observeFlow(this.viewModel.loadingIndicator, LoadingCollector(observedBinding, null))
            observeFlow(this.viewModel.rememberState, RememberCollector(observedBinding, null))
            observeFlow(this.viewModel.formValidFlow, FormValidCollector(this, null))
            observeFlow(this.viewModel.infoMessage, UiMessageCollector(observedBinding, this, null))
            observeFlow(this.viewModel.newsEvents, LoginEventCollector(this, null))
            observeFlow(this.viewModel.events, ErrorEventCollector(this, null))
            observeFlow(this.viewModel.navigation, NavigationEventCollector(this, null))
        }
        // View constants: 8 is View.GONE and 0 is View.VISIBLE. When Google is unavailable the
        // whole social block is hidden. Otherwise the block is shown, the Google button is hidden,
        // and the Facebook button follows a second identical availability check, which returns
        // true in this branch and so makes it visible.
        if (!this.googleAuth.isAvailable(App.appContext)) {
            val hiddenBinding: FragmentAuthLoginBinding? = this.binding
            if (hiddenBinding != null) {
                hiddenBinding.viewSocialLogin?.setVisibility(8)
            }
        }
        else {
            val shownBinding: FragmentAuthLoginBinding? = this.binding
            if (shownBinding != null) {
                shownBinding.viewSocialLogin?.setVisibility(0)
            }
            val googleBinding: FragmentAuthLoginBinding? = this.binding
            if (googleBinding != null) {
                val googleButton: LinearLayout? = googleBinding.viewSocialLogin?.findViewById<LinearLayout>(R.id.google_sign_in)
                if (googleButton != null) {
                    googleButton.setVisibility(8)
                }
            }
            val facebookBinding: FragmentAuthLoginBinding? = this.binding
            if (facebookBinding != null) {
                val facebookButton: LinearLayout? = facebookBinding.viewSocialLogin?.findViewById<LinearLayout>(R.id.fb_sign_in)
                if (facebookButton != null) {
                    facebookButton.setVisibility(if (this.googleAuth.isAvailable(App.appContext)) View.VISIBLE else View.GONE)
                }
            }
            val socialBinding: FragmentAuthLoginBinding? = this.binding
            if (socialBinding != null) {
                // The fragment is attached as the social block's listener only in the available
                // branch, so with the block hidden no social clicks arrive.
                socialBinding.viewSocialLogin?.setOnClickListener(this)
            }
        }
    }

    /**
     * The language picker list is rebuilt on any configuration change while a view exists.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val configBinding: FragmentAuthLoginBinding? = this.binding
        if (configBinding != null) {
            val languagePicker: LanguagePickerFlexView? = configBinding.languagePicker
            if (languagePicker != null) {
                languagePicker.buildList()
            }
        }
    }

    /**
     * Recreating the host activity rebuilds this fragment from scratch; a detached fragment does
     * nothing.
     */
    public override fun recreateActivity() {
        val activity: Activity? = getActivity()
        if (activity != null) {
            activity.recreate()
        }
    }

    /**
     * Both failure handlers format the same message with the provider's display name and report it
     * through onSocialAuthFail.
     */
    public override fun onFacebookAuthFailed() {
        viewModel.onSocialAuthFail(resources.getString(R.string.error_message_something_went_wrong_with_social_auth, getString(R.string.facebook)))
    }

    public override fun onGoogleAuthFailed() {
        viewModel.onSocialAuthFail(resources.getString(R.string.error_message_something_went_wrong_with_social_auth, getString(R.string.google_google_text)))
    }

    /**
     * Back is consumed, returning true, only while the language list is open, and it then
     * collapses the list; otherwise false leaves back handling to the caller.
     */
    public override fun onBackPressed(): Boolean {
        val it: FragmentAuthLoginBinding? = this.binding
        if (it != null) {
            val languagePicker: LanguagePickerFlexView? = it.languagePicker
            if (languagePicker != null) {
                if (languagePicker.isLangListVisible()) {
                    val currentBinding: FragmentAuthLoginBinding? = this.binding
                    val openPicker: LanguagePickerFlexView? = if (currentBinding != null) {
                        currentBinding.languagePicker
                    }else {
                        null
                    }
                    // The visibility test is repeated on a freshly read binding before collapsing,
                    // but true is returned even if that second check fails.
                    if (openPicker != null && openPicker.isLangListVisible()) {
                        openPicker.collapse()
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Does nothing when Google is unavailable; otherwise it hides the keyboard and clears focus
     * from both inputs before starting sign-in.
     */
    public override fun onSocialLoginGoogleClicked() {
        if (!this.googleAuth.isAvailable(App.appContext)) {
            return
        }
        else {
            val activity: Activity? = getActivity()
            if (activity != null) {
                KeyboardAndVibration.hideKeyboard(activity)
            }
            val passwordBinding: FragmentAuthLoginBinding? = this.binding
            if (passwordBinding != null) {
                val passwordInput: View? = passwordBinding.inputPassword
                if (passwordInput != null) {
                    passwordInput.clearFocus()
                }
            }
            val emailBinding: FragmentAuthLoginBinding? = this.binding
            if (emailBinding != null) {
                val emailInput: EditText? = emailBinding.inputEmail
                if (emailInput != null) {
                    emailInput.clearFocus()
                }
            }
            // Launched in lifecycleScope, so the sign-in call is cancelled if the fragment's
            // lifecycle is destroyed first.
            lifecycleScope.launch {
                googleAuth.signIn(this@AuthLoginFragment)
            }
            return
        }
    }

    /**
     * Google needs both userId and accessToken; if either is null the flow goes to
     * onGoogleAuthFailed and no integrity request is made.
     */
    public override fun onGoogleAuthSuccess(userId: String?, accessToken: String?) {
        if (userId != null && accessToken != null) {
            // A new main-dispatcher scope is used rather than lifecycleScope, so this launch is
            // not cancelled with the fragment.
            CoroutineScope(Dispatchers.Main).launch {
                googlePlayIntegrityApi.requestIntegrityToken(false, GoogleIntegrityCallback(this@AuthLoginFragment, userId, accessToken))
            }
        }
        else {
            this.onGoogleAuthFailed()
        }
    }

    /**
     * Facebook needs only the access token; a null userId is passed through to the view model
     * unchanged.
     */
    public override fun onFacebookAuthDataSuccess(userId: String?, accessToken: String?) {
        if (accessToken != null) {
            CoroutineScope(Dispatchers.Main).launch {
                googlePlayIntegrityApi.requestIntegrityToken(false, FacebookIntegrityCallback(this@AuthLoginFragment, userId, accessToken))
            }
        }
        else {
            this.onFacebookAuthFailed()
        }
    }

    /**
     * Carries the Facebook credentials until the integrity result arrives. Both outcomes call
     * onSocialAuthSuccess, failure with a null token, so login continues either way.
     */
    private class FacebookIntegrityCallback : IntegrityResultListener {
        private val fragment: AuthLoginFragment
        private val userId: String?
        private val accessToken: String?
        public constructor(fragment: AuthLoginFragment, userId: String?, accessToken: String?) : super() {
            this.fragment = fragment
            this.userId = userId
            this.accessToken = accessToken
        }

        public override fun onSuccess(token: String?) {
            // Reads viewModel through the fragment when the callback runs, not when the callback
            // is built.
            this.fragment.viewModel.onSocialAuthSuccess(this.userId, this.accessToken, token)
        }

        public override fun onFailure(e: Exception?) {
            e?.message
            this.fragment.viewModel.onSocialAuthSuccess(this.userId, this.accessToken, null)
        }
    }

    /**
     * Google counterpart of the Facebook callback, except that both outcomes go to
     * onSocialAuthRetry instead of onSocialAuthSuccess, again with a null token on failure.
     */
    private class GoogleIntegrityCallback : IntegrityResultListener {
        private val fragment: AuthLoginFragment
        private val userId: String?
        private val accessToken: String?
        public constructor(fragment: AuthLoginFragment, userId: String?, accessToken: String?) : super() {
            this.fragment = fragment
            this.userId = userId
            this.accessToken = accessToken
        }

        public override fun onSuccess(token: String?) {
            // For example, a token "t" gives onSocialAuthRetry(userId, accessToken, "t"), while a
            // failed request gives onSocialAuthRetry(userId, accessToken, null).
            this.fragment.viewModel.onSocialAuthRetry(this.userId, this.accessToken, token)
        }

        public override fun onFailure(e: Exception?) {
            e?.message
            this.fragment.viewModel.onSocialAuthRetry(this.userId, this.accessToken, null)
        }
    }
}
