/*
 * Runs one of several screen actions for a click: the integer kind picks the branch, and the
 * target is cast to the type that branch expects, so a mismatched pair throws ClassCastException.
 * Any kind outside 1 to 7 dismisses an AlertDialog. The two form branches validate input and write
 * error text, form validity and per-field states back into the view model. They then read the
 * validity back to launch either a submit coroutine or an error-display coroutine in the view
 * model's scope. The other branches flip a flag, navigate, toggle a picker view, forward the
 * Google login click or call requestInAppReview.
 */
package app.clicks

import android.view.View
import androidx.lifecycle.viewModelScope
import app.checkemail.ShowFieldErrors
import app.checkemail.SubmitCode
import inputstate.FieldState
import app.recoveryfinish.LoginArgs
import app.recoverystart.ShowRecoveryErrors
import app.recoverystart.SubmitRecovery
import app.ui2.KeyboardAndVibration
import app.ui2.NavControllerUtils
import app.ui2.UiText
import app.locale.TextHelper
import com.evlemex.activities.WebViewActivity
import com.evlemex.R
import com.evlemex.customViews.LanguagePickerFlexView
import com.evlemex.customViews.SocialLoginBox
import com.evlemex.feature_auth.presentation.checkEmail.AuthPasswordRecoveryCheckEmailFragment
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import com.evlemex.feature_auth.presentation.recoveryFinish.AuthPasswordRecoveryFinishFragment
import com.evlemex.feature_auth.presentation.recoveryStepOne.AuthPasswordRecoveryStepOneFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Общий обработчик кликов: действие выбирается по [kind] и выполняется над [target].
 */
class ViewClickHandler(
    private val target: Any,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> (target as WebViewActivity).requestInAppReview()
            2 -> (target as LanguagePickerFlexView).toggle()
            // The safe call means nothing happens when the box has no listener set.
            3 -> (target as SocialLoginBox).onClickListener?.onSocialLoginGoogleClicked()
            4 -> {
                val fragment = target as AuthPasswordRecoveryCheckEmailFragment
                // When the fragment has no activity, hiding the keyboard is skipped but validation
                // still runs.
                fragment.activity?.let { KeyboardAndVibration.hideKeyboard(it) }
                val viewModel = fragment.viewModel
                val password = viewModel.password.value
                val code = viewModel.code
                // код должен состоять ровно из 4 цифр
                val isCodeValid = code.value.length == 4 &&
                    code.value.all { Character.isDigit(it) }
                val isPasswordValid = !TextHelper.isShortText(password) && !TextHelper.isLongText(password)
                val errorText = viewModel.errorText
                var current: Any?
                if (isCodeValid && password.isNotEmpty()) {
                    if (!isPasswordValid) {
                        if (TextHelper.isShortText(password)) {
                            // Each do/while reads the current value and repeats until
                            // compareAndSet accepts the swap, so the new value is written even if
                            // another writer changes it between the read and the write. Here 6 is
                            // passed as the format argument of the string resource.
                            do {
                                current = errorText.value
                            } while (!errorText.compareAndSet(current as UiText?, UiText.ResourceString(R.string.enter_correct_password, 6)))
                        } else if (TextHelper.isLongText(password)) {
                            // This uses the same retry pattern, with 24 as the format argument.
                            do {
                                current = errorText.value
                            } while (!errorText.compareAndSet(current as UiText?, UiText.ResourceString(R.string.password_toooo_long, 24)))
                        }
                    }
                } else {
                    do {
                        current = errorText.value
                    } while (!errorText.compareAndSet(current as UiText?, UiText.ResourceString(R.string.recovery_code_or_password_invalid)))
                }
                val isFormValid = viewModel.isFormValid
                // The form counts as valid only when both checks pass. For example, the code
                // "12a4" fails the digit test, so isFormValid becomes false, the code field gets
                // ERROR and ShowFieldErrors is launched.
                do {
                    current = isFormValid.value
                } while (!isFormValid.compareAndSet(current as Boolean, isCodeValid && isPasswordValid))
                val codeFieldState = viewModel.codeFieldState
                do {
                    current = codeFieldState.value
                } while (!codeFieldState.compareAndSet(current as FieldState, if (!isCodeValid) FieldState.ERROR else FieldState.INACTIVE))
                val passwordFieldState = viewModel.passwordFieldState
                do {
                    current = passwordFieldState.value
                } while (!passwordFieldState.compareAndSet(current as FieldState, if (!isPasswordValid) FieldState.ERROR else FieldState.INACTIVE))
                // запуск корутины в viewModelScope
                if (isFormValid.value as Boolean) {
                    // Submission runs on Dispatchers.IO, while the error path uses the scope's
                    // default main dispatcher.
                    viewModel.viewModelScope.launch(Dispatchers.IO) { SubmitCode(viewModel)() }
                } else {
                    viewModel.viewModelScope.launch { ShowFieldErrors(viewModel)() }
                }
            }
            5 -> {
                // This flips rememberState. The loop retries until the negation of the value
                // actually read is written, so two concurrent flips do not collapse into one.
                val isToggled = (target as AuthLoginFragment).viewModel.rememberState
                var current: Any?
                do {
                    current = isToggled.value
                } while (!isToggled.compareAndSet(current as Boolean, !(current as Boolean)))
            }
            6 -> {
                val fragment = target as AuthPasswordRecoveryFinishFragment
                val value = fragment.args
                val value1 = fragment.args
                // The email and password both come from the fragment's arguments, and both
                // trailing flags are passed as true.
                val directions = LoginArgs(value.email, value1.password, true, true)
                // A controller is returned only while the current destination is
                // recoveryFinishFragment, so a repeated click after navigation has moved on does
                // nothing.
                NavControllerUtils.findNavControllerForDestination(R.id.recoveryFinishFragment, fragment)?.navigate(directions)
            }
            7 -> {
                val fragment = target as AuthPasswordRecoveryStepOneFragment
                fragment.activity?.let { KeyboardAndVibration.hideKeyboard(it) }
                val viewModel = fragment.viewModel
                // Only an invalid email writes error text, and a valid one leaves any earlier
                // error in place.
                val isEmailValid = TextHelper.isValidEmail(viewModel.email.value)
                var current: Any?
                if (!isEmailValid) {
                    val errorText = viewModel.errorText
                    do {
                        current = errorText.value
                    } while (!errorText.compareAndSet(current as UiText?, UiText.ResourceString(R.string.recovery_email_invalid)))
                }
                // isFormValid mirrors the email check, and the email field state follows it as
                // either ERROR or INACTIVE.
                val isFormValid = viewModel.isFormValid
                do {
                    current = isFormValid.value
                } while (!isFormValid.compareAndSet(current as Boolean, isEmailValid))
                val emailFieldState = viewModel.emailFieldState
                do {
                    current = emailFieldState.value
                } while (!emailFieldState.compareAndSet(current as FieldState, if (!isEmailValid) FieldState.ERROR else FieldState.INACTIVE))
                // запуск корутины в viewModelScope
                if (isFormValid.value as Boolean) {
                    // A valid form submits on Dispatchers.IO, and otherwise ShowRecoveryErrors
                    // runs on the scope's default dispatcher.
                    viewModel.viewModelScope.launch(Dispatchers.IO) { SubmitRecovery(viewModel)() }
                } else {
                    viewModel.viewModelScope.launch { ShowRecoveryErrors(viewModel)() }
                }
            }
            else -> (target as androidx.appcompat.app.AlertDialog).dismiss()
        }
    }
}
