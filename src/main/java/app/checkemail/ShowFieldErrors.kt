/*
 * Emits the check-email view model's current error text on its showError flow, and does nothing
 * when there is none.
 */
package app.checkemail

import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel

/** Shows the current message of the check-email step once. */
class ShowFieldErrors(private val viewModel: AuthPasswordRecoveryCheckEmailViewModel) {
    suspend operator fun invoke() {
        viewModel.errorText.value?.let { viewModel.showError.emit(it) }
    }
}
