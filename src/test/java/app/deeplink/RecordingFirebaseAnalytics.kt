package app.deeplink

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test shadow of the served FirebaseAnalytics: records the events the app logs, which the real
 * library only uploads. Use with @Config(shadows = [RecordingFirebaseAnalytics::class],
 * instrumentedPackages = ["com.google.firebase.analytics"]).
 */
@Implements(FirebaseAnalytics::class)
class RecordingFirebaseAnalytics {
    /**
     * Replaces FirebaseAnalytics.logEvent during Robolectric tests and keeps every name and bundle
     * in a static list that tests read and clear.
     */
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // Appends in call order and stores the caller's bundle itself, not a copy.
        events.add(name to params)
    }

    companion object {
        /**
         * Copy-on-write, so logging from another thread and reading in the test do not interfere.
         */
        val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Bundle?>>()

        /**
         * Searches from the end, so a repeated event gives its newest bundle. It returns null when
         * the event was never logged or was logged without a bundle.
         */
        fun last(name: String): Bundle? = events.lastOrNull { it.first == name }?.second
    }
}
