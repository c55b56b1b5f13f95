/*
 * Decides what to do when the web view fails on a URL whose scheme points to a native app. If
 * Google Play Services is present and the URL starts with one of a fixed set of app schemes, it
 * shows an install dialog whose install button uses AppStoreClickListener. Otherwise it either
 * gives up quietly or records the URL with Crashlytics. Two shared fields, the Play Services check
 * and the app list, are filled on first use and reused by every later call in the process. The
 * boolean result tells the caller whether a dialog was shown.
 */
package app.locale

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.clicks.ViewClickHandler
import com.evlemex.R
import com.evlemex.activities.WebViewActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import model.ExternalApp

@Suppress("DEPRECATION")
object ExternalAppResolver {
    /**
     * Null means not yet checked. Once set, the value is never checked again, so a later change in
     * Play Services is not seen until the process restarts.
     */
    @JvmField
    var playServicesAvailable: Boolean? = null

    /**
     * List order matters: the loop stops at the first prefix match, so an earlier entry wins when
     * several schemes fit.
     */
    @JvmField
    var externalApps: ArrayList<ExternalApp>? = null

    /**
     * Returns true only when an install dialog was shown. It returns false when Play Services is
     * missing or no scheme matches. It inflates views and shows a dialog, so it must be called on
     * the UI thread.
     */
    fun handleFailedUrl(context: WebViewActivity, failedUrl: String): Boolean {
        // check Google Play Services availability
        if (playServicesAvailable == null) {
            // Any result other than SUCCESS, such as missing, disabled or outdated services,
            // counts as unavailable.
            playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS
        }
        if (!playServicesAvailable!!) {
            // Without Play Services the URL is neither offered for install nor reported to
            // Crashlytics.
            return false
        }

        // init app list
        if (externalApps == null) {
            // The list is built only while the field is null, so it is filled once per process and
            // kept from then on.
            externalApps = ArrayList()
            (externalApps as ArrayList<ExternalApp>).add(ExternalApp("Telegram", "tg://", "org.telegram.messenger"))
            (externalApps as ArrayList<ExternalApp>).add(ExternalApp("WhatsApp", "whatsapp://", "com.whatsapp"))
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Google Chrome",
                    "googlechrome://",
                    "com.android.chrome"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Facebook",
                    "fb://",
                    "com.facebook.katana"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "QIWI Wallet",
                    "qiwi://",
                    "ru.qiwi.wallet"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Papara",
                    "papara://",
                    "com.mobillium.papara"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "GCash",
                    "gcash://",
                    "com.globe.gcash.android"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Grab",
                    "grab://",
                    "com.grabtaxi.passenger"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "PayMaya",
                    "paymaya://",
                    "com.paymaya"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "OVO",
                    "ovo://",
                    "ovo.id"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "DANA",
                    "dana://",
                    "id.dana"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Paytm",
                    "paytm://",
                    "net.one97.paytm"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Blockchain",
                    "blockchain://",
                    "piuk.blockchain.android"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Gate.io",
                    "gatepay://",
                    "com.gateio.gateio"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Google Maps",
                    "geo://",
                    "com.google.android.apps.maps"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Privat24",
                    "privat24://",
                    "ua.privatbank.ap24"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "easypaisa",
                    "easypaisa://",
                    "pk.com.telenor.phoenix"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "PicPay",
                    "picpay://",
                    "com.picpay"
                )
            )
            (externalApps as ArrayList<ExternalApp>).add(
                ExternalApp(
                    "Binance",
                    "fake_scheme_binance://",
                    "com.binance.dev"
                )
            )
        }

        // try deep link resolve
        for (entry in (externalApps as ArrayList<ExternalApp>)) {
            if (failedUrl.startsWith(entry.scheme)) {
                val dialogView: View =
                    LayoutInflater.from(context).inflate(R.layout.dialog_play_markets, null)
                val tvMessage = dialogView.findViewById<TextView>(R.id.messageTextView)
                val btnInstall = dialogView.findViewById<TextView>(R.id.installButton)
                val btnCancel = dialogView.findViewById<TextView>(R.id.cancelButton)
                val tvTitle = dialogView.findViewById<TextView>(R.id.title)

                /* hide message view */
                tvMessage.visibility = View.GONE
                // The entry's display name is placed into the localized title string.
                tvTitle.text = context.getString(R.string.install_app_message, entry.name)
                // The theme-less Resources.getColor is deprecated; the object-level suppression
                // covers this call.
                tvTitle.setTextColor(context.resources.getColor(R.color.bg))

                // build dialog
                val dialogBuilder = AlertDialog.Builder(context).setView(dialogView).setCancelable(true)
                // The dialog is created before the listeners are attached so that both buttons get
                // this same instance.
                val dialogInstall = dialogBuilder.create()

                // set listener
                btnInstall.setOnClickListener(
                    AppStoreClickListener(
                        context,
                        entry,
                        dialogInstall
                    )
                )
                btnCancel.setOnClickListener(ViewClickHandler(dialogInstall, 8))

                // show play markets install dialog
                dialogInstall.show()
                // Returns at the first match, so at most one dialog is shown per call.
                return true
            }
        }

        // unknown scheme: report it to crash reporting
        val thisInstance = "PlayMarketHelper: unknown ulr scheme: $failedUrl"
        // The Throwable only carries the message. recordException logs it as a non-fatal event and
        // nothing is thrown.
        val throwable = Throwable(thisInstance)
        FirebaseCrashlytics.getInstance().recordException(throwable)
        // An unknown scheme also returns false, so the caller cannot tell it apart from missing
        // Play Services.
        return false
    }

}
