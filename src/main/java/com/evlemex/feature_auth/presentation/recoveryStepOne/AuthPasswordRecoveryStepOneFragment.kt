/*
 * Collects an email for password recovery. Focus changes, text edits and resend clicks go to the
 * view model, and the fragment renders what the view model emits. Flows from the view model drive
 * the submit button's enabled state, the field's text and error, toast messages, navigation and
 * keyboard hiding, each collected with collectWithLifecycle. The nullable binding is shared by the
 * click handlers and collectors and is cleared in onDestroyView. Each onStart logs a screen view,
 * and each onResume hides the keyboard.
 */
package com.evlemex.feature_auth.presentation.recoveryStepOne

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import login.AuthBaseFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.base.BackPressHandler
import app.base.collectWithLifecycle
import databinding.FragmentAuthPasswordRecoveryStepOneBinding
import app.deeplink.AnalyticsTracker
import app.recovery.AuthPasswordRecoveryStepOneViewModel
import app.ui.LanguageChangeListener
import app.clicks.ViewClickHandler
import app.login.SwitchClickListener
import app.ui2.EditTextExtensions
import app.ui2.KeyboardAndVibration
import com.evlemex.feature_auth.R
import dagger.hilt.android.AndroidEntryPoint

/**
 * Первый экран восстановления пароля (ввод почты).
 * Только вью: собираем поля, подписываемся на элементы UI.
 */
@AndroidEntryPoint
class AuthPasswordRecoveryStepOneFragment : AuthBaseFragment(R.layout.fragment_auth_password_recovery_step_one), BackPressHandler, LanguageChangeListener {

    /**
     * viewModels scopes the view model to this fragment, so its state survives configuration
     * changes.
     */
    val viewModel: AuthPasswordRecoveryStepOneViewModel by viewModels()
    private var binding: FragmentAuthPasswordRecoveryStepOneBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentAuthPasswordRecoveryStepOneBinding.bind(view)
        binding?.apply {
            // Обработчики кликов и ввода
            submitButton.setOnClickListener(ViewClickHandler(this@AuthPasswordRecoveryStepOneFragment, 7))
            languagePicker.setOnLanguageChangeListener(this@AuthPasswordRecoveryStepOneFragment)
            backButton.setOnClickListener(SwitchClickListener(this@AuthPasswordRecoveryStepOneFragment, 4))
            resendButton.setOnClickListener { viewModel.onResendClick() }

            inputEmail.apply {
                setOnFocusChangeListener { _, hasFocus -> viewModel.onEmailFocusChanged(hasFocus) }
                // A null Editable becomes an empty string, so onEmailChanged always receives a
                // non-null value.
                doAfterTextChanged { viewModel.onEmailChanged(it?.toString().orEmpty()) }
                EditTextExtensions.setOnDoneListener(this)
            }
        }

        // Подписки на состояние и события ViewModel
        binding?.let { views ->
            collectWithLifecycle(viewModel.isSubmitEnabled) { views.submitButton.isEnabled = it }
            // Each edit comes back through the email flow. Calling setText would fire
            // doAfterTextChanged again and reset the cursor, so the field is rewritten only when
            // its text differs.
            collectWithLifecycle(viewModel.email) { email ->
                if (views.inputEmail.text.toString() != email) views.inputEmail.setText(email)
            }
            // Each emitted value is passed directly to this fragment's NavController.
            collectWithLifecycle(viewModel.navigation) { findNavController().navigate(it) }
            // A null resource id clears the field error. Any other id is turned into a string from
            // the current resources.
            collectWithLifecycle(viewModel.emailError) { resId ->
                views.inputEmail.error = resId?.let { getString(it) }
            }
            collectWithLifecycle(viewModel.errorMessage) {
                // Each message is resolved against the current context before it is shown as a
                // short toast.
                Toast.makeText(requireContext(), it.resolve(requireContext()), Toast.LENGTH_SHORT).show()
            }
            collectWithLifecycle(viewModel.hideKeyboard) { activity?.let { KeyboardAndVibration.hideKeyboard(it) } }
        }
    }

    /**
     * Перезапускаем Activity при смене языка.
     */
    override fun recreateActivity() {
        try {
            // If the fragment is detached, the exception from requireActivity is caught and
            // nothing happens.
            requireActivity().recreate()
        } catch (e: Exception) {
        }
    }

    /**
     * Возвращаем true, если перехватили системную кнопку «Назад» для закрытия language-picker.
     */
    override fun onBackPressed(): Boolean {
        binding?.languagePicker?.let { picker ->
            if (picker.isLangListVisible()) {
                picker.collapse()
                // Consuming the press here means the same press does not also leave the screen.
                return true
            }
        }
        return false
    }

    /**
     * Обновляем language-picker при изменении конфигурации в рантайме.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Skipped once the view is destroyed, because binding is null then.
        binding?.languagePicker?.buildList()
    }

    /**
     * Освобождаем ссылку на binding при уничтожении вью.
     */
    override fun onDestroyView() {
        // Releases the view hierarchy while the fragment and its view model stay alive.
        binding = null
        super.onDestroyView()
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the background logs this screen again.
        AnalyticsTracker.logScreenView("/password_recovery/")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the keyboard is hidden each time the screen comes back to the
        // foreground.
        activity?.let { KeyboardAndVibration.hideKeyboard(it) }
    }
}
