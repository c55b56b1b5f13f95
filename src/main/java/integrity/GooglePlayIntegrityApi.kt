package integrity

/** Play Integrity tokens that the sign-in and registration requests carry. */
interface GooglePlayIntegrityApi {
    /** Prepares the token provider ahead of the first request. */
    fun prepare()

    /**
     * Requests a token for [listener]. With [oncePerDay], no token is requested when one was already
     * used today (the date IntegrityTokenDateSaver stores), and the listener gets onFailure(null).
     */
    fun requestIntegrityToken(oncePerDay: Boolean, listener: IntegrityResultListener)
}
