/*
 * Runs the password-recovery screen, where the user enters an emailed code and a new password.
 * Every click, focus change and text edit goes to the fragment-scoped view model, which holds the
 * state, and the fragment only renders what the view model publishes. The launchWhenStarted blocks
 * write the email, password, validity flags, errors and progress back into the views, and they
 * navigate to the create-password or check-code screens. The binding exists only between
 * onViewCreated and onDestroyView, so any later access through it sees null and does nothing.
 */
package com.evlemex.feature_auth.presentation.checkEmail

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.widget.doAfterTextChanged
import login.AuthBaseFragment
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController

import app.base.BackPressHandler
import app.base.launchWhenStarted

import com.evlemex.feature_auth.R

import dagger.hilt.android.AndroidEntryPoint

import databinding.AuthPasswordRecoveryCheckemailScreenBinding

import app.ui.LanguageChangeListener

import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel

import app.clicks.ViewClickHandler
import app.login.SwitchClickListener
import app.ui2.KeyboardAndVibration.hideKeyboard
import ui.setupPasswordField

@AndroidEntryPoint
class AuthPasswordRecoveryCheckEmailFragment : AuthBaseFragment(R.layout.auth_password_recovery_checkemail_screen), LanguageChangeListener,
    BackPressHandler
{

    val viewModel: AuthPasswordRecoveryCheckEmailViewModel by viewModels()
    // Nullable because the view can be destroyed while the fragment lives on; it is cleared in
    // onDestroyView so the fragment does not keep the old view tree.
    private var binding: AuthPasswordRecoveryCheckemailScreenBinding? = null

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // Hides the keyboard each time the screen becomes visible, including when the user returns
        // from another screen.
        activity?.let { hideKeyboard(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = AuthPasswordRecoveryCheckemailScreenBinding.bind(view)

        binding?.apply {
            backButton.setOnClickListener {
                // Clearing focus first makes the focus listener report false to the view model
                // before the back action is handled.
                recoveryCode.clearFocus()
                viewModel.onBackClicked()
            }
            languagePickerCustom.setOnLanguageChangeListener(this@AuthPasswordRecoveryCheckEmailFragment)
            btnNext.setOnClickListener { viewModel.resendCodeByAPI() }
            forgotPass.setOnClickListener { viewModel.onForgotPasswordClicked() }
            switchStatic.setOnClickListener(SwitchClickListener(this@AuthPasswordRecoveryCheckEmailFragment, 2))
            root.setOnClickListener { activity?.let { hideKeyboard(it) } }

            recoveryCode.apply {                                                                                        //set to 'Text' input row
                // Null removes any masking, so the code is shown as typed.
                transformationMethod = null
                setOnFocusChangeListener { _, isFocused ->
                    viewModel.onCodeFocusChanged(isFocused)
                }
                doAfterTextChanged { text ->
                    viewModel.onCodeChanged(text.toString())
                }
            }

            recoveryPw.apply {                                                                                          //set to 'Password' input row
                setOnFocusChangeListener { _, isFocused ->
                    viewModel.onPasswordFocusChanged(isFocused)
                }
                doAfterTextChanged { text ->
                    viewModel.onPasswordChanged(text.toString())
                }
                setupPasswordField(this)
            }

            btnVerify.setOnClickListener {                                           //click on 'Verify' button
                ViewClickHandler(this@AuthPasswordRecoveryCheckEmailFragment, 4).onClick(it)
            }
        }

        binding?.let { screen ->
            launchWhenStarted(viewModel.email) {
                screen.emailText.text = it
            }
            launchWhenStarted(viewModel.password) {
                // setText would fire the text watcher set above, which would send the same value
                // back through onPasswordChanged and move the cursor; skipping equal values breaks
                // that round trip.
                if (screen.recoveryPw.text.toString() != it) screen.recoveryPw.setText(it)
            }
            launchWhenStarted(viewModel.onDispatchGoNext) {                     //moving to NEXT screen CreateNewPassword
                screen.root.findNavController().navigate(R.id.screenCreateNewPass, it)
            }
            launchWhenStarted(viewModel.onCodeResent) {
                // Clearing the field also fires the code's text watcher, so the view model
                // receives an empty code.
                screen.recoveryCode.text?.clear()
            }
            launchWhenStarted(viewModel.onDispatchGoBack) {                     //moving to PREVIOUS screen CheckCode
                screen.root.findNavController().navigate(R.id.screenCheckRecoveryCode)
            }
            launchWhenStarted(viewModel.isEmailValid) {
                binding?.btnNext?.isEnabled = it
            }
            launchWhenStarted(viewModel.isCodeValid) {
                screen.recoveryCode.error = if (it) null else getString(R.string.invalid_code)
            }
            launchWhenStarted(viewModel.isPasswordValid) {
                binding?.recoveryPw?.error = if (it) null else getString(R.string.invalid_password)
            }
            launchWhenStarted(viewModel.showError) {                    //if response code is error
                Toast.makeText(requireContext(), it.resolve(requireContext()), Toast.LENGTH_SHORT).show()
            }
            launchWhenStarted(viewModel.progressState) {
                // The verify button stays disabled while progressState is true, so it cannot be
                // pressed again until the state turns false.
                binding?.btnVerify?.isEnabled = !it
            }
        }
    }

    // Evaluates to Unit when no activity is attached, so the call does nothing in that case.
    override fun recreateActivity() = activity?.recreate() ?: Unit

    // Closes the language picker if it is open and consumes the back press.
    override fun onBackPressed(): Boolean {
        // Compared with true because the chain yields null once the binding is gone; in that case
        // the back press is left to the caller.
        if (binding?.languagePickerCustom?.isLangListVisible() == true) {
            binding?.languagePickerCustom?.collapse()
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the picker's list so that it matches the new configuration.
        binding?.languagePickerCustom?.buildList()
    }
}
