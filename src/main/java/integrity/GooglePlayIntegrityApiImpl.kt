/*
 * Gets Play Integrity tokens through one preparation task that every request chains on. prepare
 * builds that task from the cloud project number in the resources. requestIntegrityToken first
 * applies the once-a-day check, then makes sure a usable task exists, and then chains the token
 * request onto it.
 */
package integrity

import android.content.Context
import com.evlemex.App
import com.evlemex.R
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.text.SimpleDateFormat
import java.util.Date

/** [GooglePlayIntegrityApi] over the Play Integrity standard API. */
class GooglePlayIntegrityApiImpl(private val context: Context) : GooglePlayIntegrityApi {
    /**
     * Null until prepare first runs; after that it is shared by every request.
     */
    private var tokenProvider: Task<StandardIntegrityTokenProvider>? = null

    /** A provider whose preparation failed is prepared again. */
    override fun prepare() {
        val current = tokenProvider
        // A pending or successful task is reused, so requests made in the meantime all wait on the
        // same preparation. Only a failed task is replaced.
        if (current != null && (!current.isComplete || current.isSuccessful)) return
        val projectNumber = context.getString(R.string.integrity_cloud_project_number).toLong()
        tokenProvider = IntegrityManagerFactory.createStandard(context)
            .prepareIntegrityToken(PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(projectNumber).build())
    }

    override fun requestIntegrityToken(oncePerDay: Boolean, listener: IntegrityResultListener) {
        // The day as text in the device's default time zone, compared as a plain string with the
        // stored one.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        if (oncePerDay && App.sharedPreferences.getString(LAST_TOKEN_DATE, null) == today) {
            // Null tells the listener that the request was skipped, not that it failed.
            listener.onFailure(null)
            return
        }
        prepare()
        // Listeners added without an executor run on the main thread. A failure in the preparation
        // or in the request itself reaches onFailure with its exception.
        tokenProvider!!
            .onSuccessTask { provider -> provider!!.request(StandardIntegrityTokenRequest.builder().build()) }
            .addOnSuccessListener { token -> listener.onSuccess(token.token()) }
            .addOnFailureListener { e -> listener.onFailure(e) }
    }

    companion object {
        /**
         * Key of the stored day string that requestIntegrityToken compares against.
         */
        const val LAST_TOKEN_DATE = "google_play_integrity_api_last_token_date"
    }
}
