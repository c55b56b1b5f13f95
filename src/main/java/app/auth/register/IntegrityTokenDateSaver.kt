/*
 * Marks a deep link as pending, then stores today's date as the last integrity-token date in
 * shared preferences. If the fragment still has an activity, it then opens the web view and
 * finishes that activity.
 */
package app.auth.register

import com.evlemex.App
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import app.ui2.ActivityNavigation
import app.deeplink.DeepLinkUtils
import java.text.SimpleDateFormat
import java.util.Date

class IntegrityTokenDateSaver(private val fragment: AuthRegisterFragment) {
    fun saveIntegrityTokenDate() {
        DeepLinkUtils.pending = true
        val now = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // commit writes synchronously, so the date is stored before navigation starts.
        App.sharedPreferences.edit()
            .putString("google_play_integrity_api_last_token_date", now)
            .commit()
        fragment.activity?.let { ActivityNavigation.openWebViewAndFinish(it) }
    }
}
