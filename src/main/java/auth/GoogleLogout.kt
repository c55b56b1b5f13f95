/*
 * An injectable wrapper that signs the Google provider out through SignInService.
 */
package auth

import javax.inject.Inject
import signin.SignInService

/** Signs the Google account out of the app, through the Google sign-in stand-in (stubs/signin). */
class GoogleLogout @Inject constructor() {
    fun logout() {
        SignInService.signOut(SignInService.GOOGLE)
    }
}
