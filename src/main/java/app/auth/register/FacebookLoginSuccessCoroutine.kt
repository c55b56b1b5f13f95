/*
 * Signals the screen to open the cabinet by emitting true on the view model's navigation event.
 */
package app.auth.register

/** Success of the Facebook sign-up (ViewModelActionHandler kind 0): the cabinet opens. */
class FacebookLoginSuccessCoroutine(private val viewModel: AuthRegisterViewModel) {
    suspend operator fun invoke() {
        viewModel.navigateEvent.emit(true)
    }
}
