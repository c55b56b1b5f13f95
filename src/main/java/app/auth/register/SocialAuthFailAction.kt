/*
 * Shows a raw error string as the UI message, then emits loading-done once the message is set.
 */
package app.auth.register

import app.ui2.UiText
import kotlinx.coroutines.flow.update

internal class SocialAuthFailAction(private val viewModel: AuthRegisterViewModel, private val errorMessage: String) {
    suspend fun run() {
        viewModel.uiMessage.update { UiText.DynamicString(errorMessage) }
        viewModel.loadingDoneEvent.emit(Unit)
    }
}
