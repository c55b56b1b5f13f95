/*
 * Keeps the sign-in as an Android account whose type is the app package name. AccountManager holds
 * the password, and the token lifetime is stored as a code under the "_accountType" user-data key.
 * Every read resolves the first account of that type, so only that one counts when several exist.
 */
package account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.core.os.bundleOf
import app.account.AccountRepository
import app.account.TokenLifetime
import app.account.TokenLifetime.*

class AccountStore(
  private val context: Context
) : AccountRepository {
  override val isSignedIn: Boolean get() = hasAccount()

  override fun addAccount(username: String, password: String, type: TokenLifetime,
      userData: Map<String, String>?): Boolean {
    // Caller data is copied first, so the "_accountType" entry written after it replaces any
    // caller value under that key; DISPOSABLE, for example, is stored as "1".
    val userDataMap = mutableMapOf<String, String>().apply {
      if (userData != null) {
        putAll(userData)
      }
      put("_accountType", when (type) {
        REUSABLE -> "0"
        DISPOSABLE -> "1"
        LEGACY -> "2"
        DEMO -> "3"
        FORCE_WEBVIEW -> "4"
      })
    }
    val account = Account(username, context.packageName)

    return try {
      // The map becomes key/value pairs for bundleOf, and any exception from the call returns
      // false.
      accountManager.addAccountExplicitly(account, password, bundleOf(*userDataMap.toList().toTypedArray()))
    } catch (ignored: Exception) {
      false
    }
  }

  override fun removeAccounts(result: (Boolean) -> Unit) {
    // The callback runs once per account, so it is never called when no account exists.
    accountManager.getAccountsByType(context.packageName).forEach { account ->
      accountManager.removeAccount(account, AccountRemovalCallback(result), null)
    }
  }

  override fun clearAccounts() {
    // Removes every account of this type without waiting for or reporting any result.
    accountManager.getAccountsByType(context.packageName).forEach { account ->
      accountManager.removeAccount(account, null, null)
    }
  }

  override fun hasAccount(): Boolean {
    return context.account != null
  }

  override fun getPassword(): String? {
    return try {
      return accountManager.getPassword(context.account)
    } catch (ignored: Exception) {
      ""
    }
  }


  override fun getAccountType(): TokenLifetime {
    return try {
      // The code "3", any unlisted code and any failure all come back as DEMO, because
      // parseAccountType maps everything it does not list to DEMO.
      parseAccountType(accountManager.getUserData(context.account, "_accountType"))
    } catch (ignored: Exception) {
      parseAccountType("")
    }
  }

  override fun getTokenLifetime(): TokenLifetime {
    return try {
      parseAccountType(accountManager.getUserData(context.account, "_accountType"))
    } catch (ignored: Exception) {
      parseAccountType("")
    }
  }


  // Uses the receiver's package name as the account type and takes the first match, or null when
  // there is none.
  private val Context.account: Account? get() =
      accountManager.getAccountsByType(packageName).firstOrNull()

  private val accountManager: AccountManager by lazy { AccountManager.get(context) }

  companion object {
    /**
     * Maps the stored account type code back to a [TokenLifetime]; unknown codes become DEMO.
     */
    private fun parseAccountType(userData: String) = when (userData) {
      "0" -> REUSABLE
      "1" -> DISPOSABLE
      "2" -> LEGACY
      "4" -> FORCE_WEBVIEW
      else -> DEMO
    }
  }
}
