package account

import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture

internal class AccountRemovalCallback(
  private val callback: (Boolean) -> Unit
) : AccountManagerCallback<Boolean> {
  override fun run(future: AccountManagerFuture<Boolean>) {
    try {
      // Reading result can throw, and in that case the callback gets false.
      callback(future.result)
    } catch (ignored: Exception) {
      callback(false)
    }
  }
}
