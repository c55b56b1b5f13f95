/*
 * GooglePlayIntegrityApiImpl passes a null exception only when it skipped the request.
 */
package integrity

/** Receives a Play Integrity token, or the error that kept one from being issued. */
interface IntegrityResultListener {
    fun onSuccess(token: String?)

    fun onFailure(e: Exception?)
}
