/*
 * Reads the result of the review request and, on success, passes completion of the launched review
 * flow on to ReviewFlowCompleteListener.
 */
package app.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evlemex.activities.WebViewActivity

/**
 * Starts the in-app review flow once the review request has completed;
 * a failed request is reported to Crashlytics.
 */
internal class ReviewTaskCompleteListener(
    private val reviewManager: ReviewManager,
    private val activity: WebViewActivity
) : OnCompleteListener<ReviewInfo> {

    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            // The result is read only after isSuccessful, because a failed task has no ReviewInfo
            // to launch the flow with.
            reviewManager.launchReviewFlow(activity, reviewInfo)
                .addOnCompleteListener(ReviewFlowCompleteListener())
        } else {
            val exception: Exception? = task.exception
            // A failed task that carries no exception object is dropped without any report.
            if (exception != null) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }
}
