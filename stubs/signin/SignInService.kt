/*
 * Stand-in for the Google and Facebook sign-in screens: their SDKs are on the class path, but the
 * sign-in UI needs Play services and the providers' servers, which do not run here. A sign-in is
 * answered the way the providers' sign-in screens answer, through the fragment's onActivityResult:
 * with the account set for that provider, or with a cancel or a failure. The answer is a setting:
 * a test sets it with answer(...); a tester starts the JVM with -Dsignin.google / -Dsignin.facebook
 * set to an e-mail, "cancel" or "fail" (default: tester@example.com).
 */
package signin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

object SignInService {
    const val GOOGLE = "google"
    const val FACEBOOK = "facebook"
    const val CANCEL = "cancel"
    const val FAIL = "fail"

    private const val EXTRA_EMAIL = "signin.email"
    private const val EXTRA_TOKEN = "signin.token"

    /** An account as the provider hands it to the app: its e-mail and its access token. */
    class Account(val email: String, val token: String)

    /** Whether the provider's sign-in can be offered on this device. */
    @JvmStatic
    var available = true

    private val answers = HashMap<String, String>()
    private val signedIn = HashMap<String, Account>()

    /** Sets what the next sign-ins with [provider] answer: an e-mail, [CANCEL] or [FAIL]. */
    @JvmStatic
    fun answer(provider: String, answer: String) {
        answers[provider] = answer
    }

    /** The account signed in with [provider], or null once signed out. */
    @JvmStatic
    fun signedIn(provider: String): Account? = signedIn[provider]

    /**
     * Runs a sign-in with [provider] for [fragment]; the answer arrives on the main thread through
     * fragment.onActivityResult(requestCode, ...), as a provider's sign-in screen would return it.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun signIn(fragment: Fragment, provider: String, requestCode: Int) {
        // An answer set with answer(...) wins over the JVM property, so a test's setting overrides
        // a -Dsignin value.
        val answer = answers[provider] ?: System.getProperty("signin.$provider", "tester@example.com")
        val data = Intent()
        val resultCode = when (answer) {
            CANCEL -> Activity.RESULT_CANCELED
            // A failure comes back as RESULT_OK with no extras, so accountFrom returns null
            // because the e-mail is missing.
            FAIL -> Activity.RESULT_OK
            else -> {
                // The token stands for the account at this provider: the same e-mail gives the same one.
                val account = Account(answer, "$provider-token-$answer")
                signedIn[provider] = account
                data.putExtra(EXTRA_EMAIL, account.email).putExtra(EXTRA_TOKEN, account.token)
                Activity.RESULT_OK
            }
        }
        // The result is posted rather than delivered at once, so it reaches the fragment after
        // signIn returns, with no screen shown and no provider server contacted.
        Handler(Looper.getMainLooper()).post { fragment.onActivityResult(requestCode, resultCode, data) }
    }

    /** The account a sign-in returned, or null when it was cancelled or failed. */
    @JvmStatic
    fun accountFrom(resultCode: Int, data: Intent?): Account? {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        val token = data?.getStringExtra(EXTRA_TOKEN)
        if (resultCode != Activity.RESULT_OK || email == null || token == null) return null
        return Account(email, token)
    }

    /** Signs the account of [provider] out of this device. */
    @JvmStatic
    fun signOut(provider: String) {
        signedIn.remove(provider)
    }
}
