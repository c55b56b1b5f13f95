/*
 * Re-emits the view model's current error text as a one-time message and does nothing when there
 * is none.
 */
package app.recoverystart

import app.recovery.AuthPasswordRecoveryStepOneViewModel

/** Shows the current recovery message once. */
class ShowRecoveryErrors(private val viewModel: AuthPasswordRecoveryStepOneViewModel) {
    suspend operator fun invoke() {
        viewModel.errorText.value?.let { viewModel.errorMessage.emit(it) }
    }
}
