/*
 * Shows a screen where the user enters a second-factor login code. onViewCreated binds the layout,
 * wires the submit, back and clear buttons and the code field, and then collects six view-model
 * flows into collector objects that update the binding or the fragment. The binding exists only
 * between onViewCreated and onDestroyView, so every use goes through the nullable reference. A
 * back press first closes an open language list before the caller handles it.
 */
package com.evlemex.feature_auth.presentation.twoFactor

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.evlemex.R
import app.ui.LanguageChangeListener
import app.base.collectFlow
import dagger.hilt.android.AndroidEntryPoint
import databinding.AuthTwoFactorBinding
import app.ui2.KeyboardAndVibration.hideKeyboard
import app.ui2.EditTextExtensions
import integrity.GooglePlayIntegrityApi
import javax.inject.Inject
import twofactor.AuthTwoFactorViewModel
import twofactor.BaseFragment
import twofactor.CodeFocusChangeListener
import twofactor.CodeStateCollector
import twofactor.CodeTextWatcher
import twofactor.ErrorsCollector
import twofactor.ExpiredCollector
import twofactor.LoadingCollector
import twofactor.ResultCollector
import twofactor.SubmitClickListener
import twofactor.SuccessCollector
import app.base.BackPressHandler

@AndroidEntryPoint
class AuthTwoFactorFragment : BaseFragment(R.layout.auth_two_factor), BackPressHandler, LanguageChangeListener {

    /**
     * Called through the LanguageChangeListener contract, since the language picker registers this
     * fragment as its listener; does nothing while the fragment has no activity.
     */
    override fun recreateActivity() {
        activity?.recreate()
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView, so the fragment does not hold views after
     * they are destroyed; null in between.
     */
    private var binding: AuthTwoFactorBinding? = null
    val viewModel: AuthTwoFactorViewModel by viewModels()
    private var insetsHolder: NavController? = null
    @Inject
    lateinit var googlePlayIntegrityApi: GooglePlayIntegrityApi
    /**
     * Returns true only when it used the press to collapse an open language list. It returns false
     * when the view is gone or the list is hidden, leaving the press to the caller.
     */
    override fun onBackPressed(): Boolean {
        binding?.languagePicker?.let { languagePicker ->
            if (languagePicker.isLangListVisible()) {
                languagePicker.collapse()
                return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            hideKeyboard(it)
        }
    }

    /**
     * Hilt injects googlePlayIntegrityApi before the view is created, so prepare() can run here
     * each time the view is rebuilt.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = AuthTwoFactorBinding.bind(view)
        insetsHolder = view.findNavController()

        googlePlayIntegrityApi.prepare()

        binding?.let { binding ->
            binding.submitButton.setOnClickListener(SubmitClickListener(this, binding))
            binding.languagePicker.setOnLanguageChangeListener(this)
            binding.backButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
            // Clears both the view model's code and the field; the text watcher added below also
            // sees this setText.
            binding.clearButton.setOnClickListener { viewModel.updateCode(""); binding.inputCode.setText("") }

            binding.inputCode.let { editText ->
                editText.transformationMethod = null
                editText.onFocusChangeListener = CodeFocusChangeListener(this)
                editText.addTextChangedListener(CodeTextWatcher(this))
                EditTextExtensions.setOnDoneListener(editText)
            }
        }

        // Each collector gets the binding captured here, so it must not outlive this view;
        // collectFlow ties collection to the fragment.
        binding?.let { binding ->
            collectFlow(viewModel.codeState, CodeStateCollector(binding, null))
            collectFlow(viewModel.loading, LoadingCollector(binding, null))
            collectFlow(viewModel.errors, ErrorsCollector(this, null))
            collectFlow(viewModel.result, ResultCollector(binding, this, null))
            collectFlow(viewModel.success, SuccessCollector(this, null))
            collectFlow(viewModel.expired, ExpiredCollector(this, null))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the language list after a configuration change; skipped when no view exists.
        binding?.languagePicker?.buildList()
    }
}
