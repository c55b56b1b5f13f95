/*
 * A completion listener for the review flow task that ignores the outcome, whether the task
 * succeeded or failed.
 */
package app.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Completion of the in-app review flow. The review API tells nothing about what the user did, so
 * the cabinet simply goes on.
 */
internal class ReviewFlowCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) = Unit
}
