/*
 * Gets reCAPTCHA tokens from the Android reCAPTCHA SDK behind RecaptchaClient2 and hands them back
 * through suspend callbacks. A request that arrives before the SDK client exists is wrapped as an
 * ExecuteTask, passed to tryGetClient and replayed once creation succeeds. Both methods share
 * client, state and failureCount from coroutines launched on the injected scope. state moves from
 * LOADING to READY on success, or to CANCELED when the retries run out.
 */
package app.recaptcha.data

import android.app.Application
import android.content.Context
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import app.recaptcha.RecaptchaAction2
import app.recaptcha.RecaptchaClient2
import app.recaptcha.RecaptchaState
import app.captcha.RecaptchaToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecaptchaRepositoryImpl(
    private val context: Context,
    private val scope: CoroutineScope,
) : RecaptchaClient2 {
    private val sitekey = "YOUR_RECAPTCHA_SITE_KEY"
    private var client: RecaptchaClient? = null
    private var state = RecaptchaState.LOADING

    private val timeoutMillis = 2000L
    private var failureCount = 0
    /**
     * failureCount is checked before it is incremented, so getClient is tried at most five times:
     * failures at counts 0 to 3 wait and retry, and the failure at count 4 cancels, after 4 pauses
     * of 2000 ms.
     */
    private val maxRetries = 4

    /**
     * Bundles one request so tryGetClient can hand it back to executeAction after the client is
     * created.
     */
    private data class ExecuteTask(
        val type: RecaptchaAction2,
        val onSuccess: suspend (String) -> Unit,
        val onFailure: suspend (RecaptchaToken) -> Unit
    )

    override fun executeAction(
        type: RecaptchaAction2,
        onSuccess: suspend (String) -> Unit,
        onFailure: suspend (RecaptchaToken) -> Unit
    ) {
        /**
         * Without a client, the call is replayed from tryGetClient once getClient succeeds.
         * A client that gave up (CANCELED) gets a new round of retries below.
         */
        if (client == null && state != RecaptchaState.CANCELED) {
            tryGetClient(ExecuteTask(type, onSuccess, onFailure))
            return
        }
        scope.launch(Dispatchers.IO) {
            when (state) {
                RecaptchaState.READY -> {
                    // Maps the app's action enum to SDK actions; SOCIAL_LOGIN and PASSWORD_RESET
                    // have no built-in SDK action, so they use custom names.
                    val action = when (type) {
                        RecaptchaAction2.LOGIN -> RecaptchaAction.LOGIN
                        RecaptchaAction2.SOCIAL_LOGIN -> RecaptchaAction.custom("SOCIAL_LOGIN")
                        RecaptchaAction2.SIGNUP -> RecaptchaAction.SIGNUP
                        RecaptchaAction2.PASSWORD_RESET -> RecaptchaAction.custom("PASSWORD_RESET")
                    }
                    // If client is null while state is READY, the coroutine ends without calling
                    // either callback.
                    val data = client?.execute(action) ?: return@launch
                    if(data.isSuccess){
                        val token = data.getOrThrow()
                        // onSuccess runs in a new coroutine on the scope's own dispatcher, while
                        // onFailure below is called directly on the IO coroutine.
                        scope.launch { onSuccess(token) }
                    }

                    if(data.isFailure){
                        onFailure(RecaptchaToken.TOKEN)
                    }
                }
                RecaptchaState.LOADING -> {
                    // Client is still being created; try again shortly.
                    delay(500)
                    executeAction(type, onSuccess, onFailure)
                }
                RecaptchaState.CANCELED -> {
                    failureCount = 0
                    state = RecaptchaState.LOADING
                    tryGetClient(ExecuteTask(type, onSuccess, onFailure))                }
            }
        }
    }

    // Creates the client, retrying after a pause until maxRetries failures, then runs the pending task.
    private fun tryGetClient(task: ExecuteTask?):Unit{
        scope.launch (Dispatchers.IO){
            // Recaptcha.getClient needs an Application, so the injected context must be one or
            // this cast throws.
            val app = context as Application
            Recaptcha.getClient(app, sitekey)
                .onSuccess {
                    client = it
                    failureCount = 0
                    state = RecaptchaState.READY
                    // state is already READY here, so the replayed request takes the READY branch
                    // and executes.
                    task?.let { pending -> executeAction(pending.type, pending.onSuccess, pending.onFailure) }
                }
                .onFailure {
                    if (maxRetries <= failureCount) {
                        state = RecaptchaState.CANCELED
                        // Only the request that started this round gets the CLIENT failure; a
                        // later call finds CANCELED and starts a fresh round.
                        task?.onFailure?.invoke(RecaptchaToken.CLIENT)
                    } else {
                        delay(timeoutMillis)
                        failureCount++
                        tryGetClient(task)
                    }
                }
        }
    }

}
