/*
 * Shows the last step of password recovery. onViewCreated binds the views and sets up four
 * controls: a done button that pops the back stack, a back button that goes through the activity's
 * back dispatcher, login and switch buttons, and a language picker that reports to this fragment.
 * The binding exists only between onViewCreated and onDestroyView. Every later callback reaches
 * views through null-safe calls and does nothing once the view is gone. onBackPressed lets an open
 * language list take the back press before the host handles it.
 */
package com.evlemex.feature_auth.presentation.recoveryFinish

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.base.BackPressHandler
import app.clicks.ViewClickHandler
import app.login.SwitchClickListener
import databinding.FragmentAuthPasswordRecoveryFinishBinding
import app.recoveryfinish.AuthPasswordRecoveryFinishArgs
import app.ui.LanguageChangeListener
import com.evlemex.feature_auth.R
import dagger.hilt.android.AndroidEntryPoint

/**
 * Экран финального шага восстановления пароля.
 */
@AndroidEntryPoint
class AuthPasswordRecoveryFinishFragment :
    Fragment(R.layout.fragment_auth_password_recovery_finish),
    BackPressHandler,
    LanguageChangeListener {

    /**
     * Nullable because the fragment can outlive its view, for example while it sits on the back
     * stack.
     */
    private var binding: FragmentAuthPasswordRecoveryFinishBinding? = null
    /**
     * navArgs reads the fragment's arguments bundle lazily, on first access.
     */
    val args: AuthPasswordRecoveryFinishArgs by navArgs()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentAuthPasswordRecoveryFinishBinding.bind(view)
        binding?.apply {
            doneButton.setOnClickListener {
                // Removes this destination from the navigation back stack and returns to the
                // previous screen.
                root.findNavController().popBackStack()
            }
            // The fragment is the listener, so a language change reaches its recreateActivity
            // override.
            languagePicker.setOnLanguageChangeListener(this@AuthPasswordRecoveryFinishFragment)
            loginButton.setOnClickListener(ViewClickHandler(this@AuthPasswordRecoveryFinishFragment, 6))
            switchButton.setOnClickListener(SwitchClickListener(this@AuthPasswordRecoveryFinishFragment, 3))
            backButton.setOnClickListener {
                // Passing the press through the dispatcher lets every registered back callback see
                // it.
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    /**
     * Перезапускаем Activity при смене языка.
     */
    override fun recreateActivity() {
        try {
            // requireActivity throws if the fragment is detached. The empty catch absorbs that and
            // any failure of recreate, so the call then does nothing.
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
                // Returning true marks the press as consumed, so this back press only closes the
                // list.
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
        // Rebuilds the picker's list for the new configuration. Nothing happens if the view is
        // already destroyed.
        binding?.languagePicker?.buildList()
    }

    /**
     * Освобождаем ссылку на binding при уничтожении вью.
     */
    override fun onDestroyView() {
        // Dropping the reference lets the old view hierarchy be collected while the fragment
        // instance stays alive.
        binding = null
        super.onDestroyView()
    }
}
