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
import authregister.AuthRegisterViewModel
import com.evlemex.App
import com.evlemex.feature_auth.R
import common.BackPressListener
import common.collectFlow
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentRegisterBinding
import facebookauth.FacebookAuth
import facebookauth.FacebookAuthListener
import googleauth.GoogleAuth
import googleauth.GoogleAuthListener
import html.parseHtml
import integrity.GooglePlayIntegrityApi
import integrity.IntegrityTokenCallback
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import links.LinkClickSpan
import links.setLinkedText
import listeners.LanguageChangeListener
import listeners.SocialLoginClickListener
import spans.LinkTextSpan
import app.ui2.KeyboardAndVibration
import utils.setOnDoneListener

@AndroidEntryPoint
class AuthRegisterFragment : Fragment(R.layout.fragment_register), LanguageChangeListener, SocialLoginClickListener, GoogleAuthListener, FacebookAuthListener, BackPressListener {
    private var binding: FragmentRegisterBinding? = null
    private val viewModel: AuthRegisterViewModel by viewModels()
    @Inject lateinit var googleAuth: GoogleAuth
    @Inject lateinit var facebookAuth: FacebookAuth
    @Inject lateinit var googlePlayIntegrityApi: GooglePlayIntegrityApi

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookAuth.onActivityResult(requestCode, resultCode, data)
        googleAuth.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        facebookAuth.unregister()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        activity?.let { KeyboardAndVibration.hideKeyboard(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentRegisterBinding.bind(view)
        googleAuth.register(this)
        googlePlayIntegrityApi.prepare()
        binding?.apply {
            loginButton.setOnClickListener { parentFragmentManager.popBackStack() }
            languagePicker.setOnLanguageChangeListener(this@AuthRegisterFragment)
            backButton.setOnClickListener { parentFragmentManager.popBackStack() }
            alreadyRegisteredTitle.setLinkedText(
                getString(R.string.register_already_registered),
                "",
                LinkTextSpan(getString(R.string.register_login)) { parentFragmentManager.popBackStack() }
            )
            registerButton.setOnClickListener { viewModel.onRegisterClicked() }
            inputEmail.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> viewModel.onEmailFocusChanged(hasFocus) }
            inputPassword.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> viewModel.onPasswordFocusChanged(hasFocus) }
            inputPromo.onFocusChangeListener = View.OnFocusChangeListener { focusedView, hasFocus -> focusedView.isSelected = hasFocus }
            inputEmail.doAfterTextChanged { viewModel.onEmailChanged(it?.toString().orEmpty()) }
            inputPassword.doAfterTextChanged { viewModel.onPasswordChanged(it?.toString().orEmpty()) }
            inputPromo.doAfterTextChanged { viewModel.onPromoChanged(it?.toString().orEmpty()) }
            inputPromo.setOnDoneListener()
            loginText.setOnClickListener { parentFragmentManager.popBackStack() }
            passwordToggle.setOnClickListener { viewModel.onPasswordVisibilityClicked() }
            agreementText.setOnClickListener { viewModel.onAgreementClicked() }
            val agreement = getString(R.string.register_agreement)
            val onTermsClick = { viewModel.onTermsLinkClicked() }
            // URL spans of the agreement text are replaced by in-app click spans
            val spannable = parseHtml(agreement) as Spannable
            val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in spans) {
                val spanStart = spannable.getSpanStart(span)
                val spanEnd = spannable.getSpanEnd(span)
                spannable.setSpan(LinkTextSpan(null, null), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.removeSpan(span)
                spannable.setSpan(LinkClickSpan(onTermsClick), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            agreementText.text = spannable
            agreementText.movementMethod = LinkMovementMethod.getInstance()
        }

        binding?.apply {
            collectFlow(viewModel.emailError) { inputEmail.error = it }
            collectFlow(viewModel.passwordError) { inputPassword.error = it }
            collectFlow(viewModel.promoError) { inputPromo.error = it }
            collectFlow(viewModel.isPasswordVisible) { passwordToggle.isSelected = it }
            collectFlow(viewModel.isRegisterEnabled) { registerButton.isEnabled = it }
            collectFlow(viewModel.promoCode) { if (inputPromo.text.toString() != it) inputPromo.setText(it) }
            collectFlow(viewModel.isSocialLoginEnabled) { socialLoginBox.isEnabled = it }
            collectFlow(viewModel.errorMessage) { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
            collectFlow(viewModel.isLoading) { loading ->
                registerButton.isEnabled = !loading
                if (loading) activity?.let { KeyboardAndVibration.hideKeyboard(it) }
            }
            collectFlow(viewModel.openLogin) { parentFragmentManager.popBackStack() }
            collectFlow(viewModel.registrationCompleted) { activity?.finish() }
        }

        // Social login is offered only when Google sign-in is available
        if (!googleAuth.isAvailable(App.appContext)) {
            binding?.socialLoginBox?.visibility = View.GONE
        } else {
            binding?.socialLoginBox?.visibility = View.VISIBLE
            binding?.socialLoginBox?.findViewById<LinearLayout>(com.evlemex.customViews.R.id.llWhatsapp)?.visibility = View.GONE
            binding?.socialLoginBox?.findViewById<LinearLayout>(com.evlemex.customViews.R.id.llGoogle)?.visibility = if(!googleAuth.isAvailable(App.appContext))View.GONE else View.VISIBLE
            binding?.socialLoginBox?.setOnClickListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
        AnalyticsTracker.logScreenView("/register/")
    }

    override fun onGoogleAuthFailed() {
        viewModel.showError(requireContext().getString(R.string.login_auth_error_msg, getString(R.string.social_login_google_error)))
    }

    override fun onLanguageChanged() {
        activity?.recreate()
    }

    override fun onFacebookAuthDataSuccess(email: String?, token: String?) {
        if (token != null) {
            CoroutineScope(Dispatchers.IO).launch {
                googlePlayIntegrityApi.requestToken(false, object : IntegrityTokenCallback {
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
        if (email != null && token != null) {
            CoroutineScope(Dispatchers.IO).launch {
                googlePlayIntegrityApi.requestToken(false, object : IntegrityTokenCallback {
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
        if (googleAuth.isAvailable(App.appContext)) {
            activity?.let { KeyboardAndVibration.hideKeyboard(it) }
            binding?.inputPassword?.clearFocus()
            binding?.inputEmail?.clearFocus()
            binding?.inputPromo?.clearFocus()
            lifecycleScope.launch {
                googleAuth.signIn(this@AuthRegisterFragment)
            }
        }
    }

    override fun onFacebookAuthFailed() {
        viewModel.showError(requireContext().getString(R.string.login_auth_error_msg, getString(R.string.social_login_facebook_error)))
    }

    override fun handleBackPressed(): Boolean {
        if (binding?.languagePicker != null && binding?.languagePicker?.isOpen() == true) {
            binding?.languagePicker?.takeIf { it.isOpen() }?.close()
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        binding?.languagePicker?.updateLayout()
    }
}
