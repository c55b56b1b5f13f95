/*
 * Exposes an account authenticator to the Android account manager through a bound service.
 * onCreate builds the authenticator, onBind hands out its binder and onDestroy drops it. Adding an
 * account answers with an intent for MainActivity. Removing the account first clears web cookies,
 * the stored login flag, the Google and Facebook sessions and the cached language code, then lets
 * the base class decide. Every other operation returns null.
 */
package com.evlemex.services

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.webkit.CookieManager
import androidx.core.content.edit
import auth.GoogleLogout
import com.facebook.login.LoginManager
import com.evlemex.App
import com.evlemex.activities.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.locale.LanguageManager
import support.BaseService

@AndroidEntryPoint
class AuthenticatorService : BaseService() {
    
    /**
     * Returns the binder only for ACTION_AUTHENTICATOR_INTENT; any other or null action gets null.
     * onCreate runs before onBind, so the authenticator is set by then.
     */
    override fun onBind(intent: Intent): IBinder? {
        var binder: IBinder? = null
        if (intent.action != null) {
            if (intent.action == AccountManager.ACTION_AUTHENTICATOR_INTENT) {
                binder = accountAuthenticator?.iBinder
            }
        }
        return binder
    }

    private var accountAuthenticator: AccountAuthenticator? = null
    
    @Inject
    lateinit var googleLogout: GoogleLogout

    override fun onCreate() {
        super.onCreate()
        accountAuthenticator = AccountAuthenticator(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        accountAuthenticator = null
    }

    /**
     * Declared inner so removal can reach the injected googleLogout of the enclosing service.
     */
    private inner class AccountAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {

        override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle? {
            return null
        }

        override fun addAccount(
            response: AccountAuthenticatorResponse,
            accountType: String,
            authTokenType: String?,
            requiredFeatures: Array<String>?,
            options: Bundle?
        ): Bundle {
            // A KEY_INTENT result makes the account manager launch MainActivity for adding the
            // account, instead of the authenticator creating it directly.
            val result = Bundle()
            result.putParcelable(AccountManager.KEY_INTENT, Intent(App.appContext, MainActivity::class.java))
            return result
        }

        override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle? {
            return null
        }

        override fun getAuthToken(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String?,
            options: Bundle?
        ): Bundle? {
            return null
        }

        override fun getAuthTokenLabel(authTokenType: String?): String? {
            return null
        }

        override fun updateCredentials(
            response: AccountAuthenticatorResponse,
            account: Account,
            authTokenType: String?,
            options: Bundle?
        ): Bundle? {
            return null
        }

        override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<String>?): Bundle? {
            return null
        }

        /**
         * The cleanup runs in order before returning super's result, which by default allows
         * removal. The cookie and Facebook steps each catch their own exceptions, so a failure
         * there does not stop the later steps.
         */
        override fun getAccountRemovalAllowed(response: AccountAuthenticatorResponse, account: Account): Bundle {
            
            // Clear WebView cookies
            try {
                val cookieManager = CookieManager.getInstance()
                // The check skips the call when there is nothing to clear. With a null callback,
                // removal runs without waiting for completion.
                if (cookieManager.hasCookies()) {
                    cookieManager.removeAllCookies(null)
                    println("[account deletion] WebView cookies cleared")
                }
            } catch (e: Exception) {
                println(e.toString())
            }

            // commit = true writes the flag synchronously before removal proceeds.
            App.sharedPreferences.edit(commit = true) {
                putBoolean("user_login", false)
            }

            googleLogout.logout()
            
            // Log out of Facebook
            try {
                LoginManager.getInstance().logOut()
            } catch (e: Exception) {
                println(e.toString())
            }
            // Drops the in-memory language code so it is not reused after sign-out.
            LanguageManager.cachedCode = null
            return super.getAccountRemovalAllowed(response, account)
        }
    }
}
