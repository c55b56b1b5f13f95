/*
 * Shows the first auth screen, with a guest option and a language picker, and routes the user into
 * sign-up or log-in. Clicks are forwarded to the view model, and each goNext emission navigates to
 * the sign-up screen, while the guest button only reveals a hidden button group.
 */
package com.evlemex.feature_auth.presentation.intro

import app.deeplink.AnalyticsTracker

import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import login.AuthBaseFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import authintro.AuthIntroViewModel

import app.base.BackPressHandler
import app.base.launchWhenStarted

import com.evlemex.feature_auth.R

import dagger.hilt.android.AndroidEntryPoint

import databinding.AuthIntroScreenBinding

import app.ui.LanguageChangeListener

import textspan.ClickableText

import underline.setUnderlinedText

@AndroidEntryPoint
class AuthIntroFragment : AuthBaseFragment(R.layout.auth_intro_screen), LanguageChangeListener,
    BackPressHandler
{
    private val viewModel: AuthIntroViewModel by viewModels()
    private var binding: AuthIntroScreenBinding? = null


    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Logs the root path as a screen view on every resume, not only the first time the screen
        // is shown.
        AnalyticsTracker.logScreenView("/")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = AuthIntroScreenBinding.bind(view)
        binding?.apply {
            asGuestBtn.setOnClickListener {
                // This only reveals the group, and it is hidden again whenever the view is
                // recreated, because onViewCreated sets it to GONE.
                omniButtons.visibility = View.VISIBLE
            }
            languagePickerCustom.setOnLanguageChangeListener(this@AuthIntroFragment)
            alreadyHaveAccount.setOnClickListener {                               //click on 'I already have an account' button
                viewModel.onAlreadyHaveAccountClicked()
            }
            // The log-in text becomes a clickable span that forwards the tap to onLogInClicked.
            alreadyRegisteredTitle.setUnderlinedText(
                getString(R.string.already_registered),
                "",
                ClickableText(getString(R.string.log_in)) { viewModel.onLogInClicked() }
            )
        }

        launchWhenStarted(viewModel.goNext) {
            // Navigates by a navigation action through the fragment's own navigation controller.
            findNavController().navigate(R.id.action_screenWelcome_to_screenSignUp)
        }
        binding?.omniButtons?.visibility = View.GONE
    }

    override fun recreateActivity() = activity?.recreate() ?: Unit

    // Closes the language picker if it is open and consumes the back press.
    override fun onBackPressed(): Boolean {
        // An open picker consumes the back press; a null binding or a closed picker returns false.
        if (binding?.languagePickerCustom?.isLangListVisible() == true) {
            binding?.languagePickerCustom?.collapse()
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the language list so that it matches the new configuration.
        binding?.languagePickerCustom?.buildList()
    }
}
