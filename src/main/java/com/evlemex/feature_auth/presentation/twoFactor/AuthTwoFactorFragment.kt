package com.evlemex.feature_auth.presentation.twoFactor

import android.content.res.Configuration
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.google.android.material.datepicker.r_2
import com.evlemex.R
import common.OnLanguageChangeListener
import common.collectFlow
import dagger.hilt.android.AndroidEntryPoint
import databinding.AuthTwoFactorBinding
import input.hideKeyboard
import input.setupInput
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
import ui.ActivityHost

@AndroidEntryPoint
class AuthTwoFactorFragment : BaseFragment(R.layout.auth_two_factor), ActivityHost, OnLanguageChangeListener {

    override fun recreateActivity() {
        activity?.recreate()
    }

    private var binding: AuthTwoFactorBinding? = null
    private val viewModel: AuthTwoFactorViewModel by viewModels()
    private var insetsHolder: NavController? = null
    @Inject
    lateinit var googlePlayIntegrityApi: GooglePlayIntegrityApi
    /**
     * Returns true only when an open language menu was closed, which consumes the back press.
     * Otherwise false lets the default back handling run.
     */
    override fun handleBackPressed(): Boolean {
        binding?.languagePicker?.let { languagePicker ->
            if (languagePicker.isMenuOpen) {
                binding?.languagePicker?.takeIf { it.isMenuOpen }?.closeLanguageMenu()
                return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is released here. Every later access
        // goes through binding?, which makes it a no-op until the view is recreated.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // This runs on every resume, including a return from the background, not only on first
            // display.
            hideKeyboard(it)
        }
    }

    override fun onViewCreated(view: View) {
        binding = AuthTwoFactorBinding.bind(view)
        insetsHolder = view.findNavController()

        // This runs on every view creation, before any listener is attached, so it has run before
        // submit can be tapped.
        googlePlayIntegrityApi.prepare()

        binding?.let { binding ->
            binding.submitButton.setOnClickListener(SubmitClickListener(this, binding))
            binding.languagePicker.setOnLanguageChangeListener(this)
            binding.backButton.setOnClickListener(r_2(this, 5))
            // Both the view model and the field are reset so the stored code and the visible text
            // stay equal.
            binding.clearButton.setOnClickListener { viewModel.updateCode(""); binding.inputCode.setText("") }

            binding.inputCode.let { editText ->
                editText.transformationMethod = null
                editText.onFocusChangeListener = CodeFocusChangeListener(this)
                editText.addTextChangedListener(CodeTextWatcher(this))
                setupInput(editText)
            }
        }

        binding?.let { binding ->
            collectFlow(this, viewModel.codeState, CodeStateCollector(binding, null))
            collectFlow(this, viewModel.loading, LoadingCollector(binding, null))
            collectFlow(this, viewModel.errors, ErrorsCollector(this, null))
            collectFlow(this, viewModel.result, ResultCollector(binding, this, null))
            collectFlow(this, viewModel.success, SuccessCollector(this, null))
            collectFlow(this, viewModel.expired, ExpiredCollector(this, null))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the language picker is told of configuration changes. After onDestroyView the call
        // is skipped.
        binding?.languagePicker?.onConfigurationChanged()
    }
}
