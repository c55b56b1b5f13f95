/*
 * Copies each edit of the promo code field into the view model's promo flow. Unlike the email and
 * password watchers, it compares nothing and leaves every field state untouched. The before-change
 * and on-change callbacks do nothing.
 */
package app.auth.register

import android.text.Editable
import android.text.TextWatcher
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import kotlinx.coroutines.flow.update

class PromoTextWatcher(private val fragment: AuthRegisterFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val viewModel = fragment.viewModel
        val promo = s.toString()
        viewModel.promo.update { promo }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
