/*
 * Drops app events whose names the fetched app settings mark as deprecated, and records per-event
 * deprecated parameter lists. loadDeprecatedEvents parses the restrictiveDataSetting JSON: keys
 * flagged is_deprecated_event go into deprecatedEventNames, and every other key becomes a
 * DeprecatedEvent. filterEvents then removes events with those names from the given list in place,
 * but only while enabled is true. Both methods return early once CrashShieldHandler reports this
 * object as crashing, and pass other throwables to it.
 */
package events.deprecation

import com.facebook.appevents.AppEvent
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONObject
import com.facebook.internal.Utility
import com.facebook.internal.FetchedAppSettingsManager

object DeprecatedEventFilter {
    @JvmField
    val deprecatedEvents = ArrayList<DeprecatedEvent>()
    @JvmField
    val deprecatedEventNames = HashSet<String>()
    @JvmField
    var enabled = false

    @JvmStatic
    fun filterEvents(events: ArrayList<AppEvent>) {
        if (CrashShieldHandler.isObjectCrashing(DeprecatedEventFilter::class.java)) {
            return
        }
        try {
            if (!enabled) {
                return
            }
            // Removing through the iterator lets the list shrink during the loop without a
            // ConcurrentModificationException.
            val it = events.iterator()
            while (it.hasNext()) {
                val e = it.next()
                /* Only verify event name at this time */
                if (deprecatedEventNames.contains(e.name)) {
                    it.remove()
                }
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, DeprecatedEventFilter::class.java)
        }
    }

    /**
     * Synchronized on the object, so concurrent loads run one after another.
     */
    @Synchronized
    fun loadDeprecatedEvents() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            // Missing settings, or a null or empty restrictive setting, end the load early and
            // leave the previous rules in place.
            val settings =
                    FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false)
                            ?: return
            val jsonSetting = settings.restrictiveDataSetting ?: return
            if (jsonSetting.isEmpty()) {
                return
            }
            val json = JSONObject(jsonSetting)
            deprecatedEvents.clear()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getJSONObject throws when a value is not a JSON object, and the Exception catch
                // then ends the load with only the rules read so far.
                val rule = json.getJSONObject(key)
                if (rule != null) {
                    if (rule.optBoolean("is_deprecated_event")) {
                        deprecatedEventNames.add(key)
                    } else {
                        val ruleTokens = rule.optJSONArray("deprecated_param")
                        val tokens = ArrayList<String>()
                        // A rule without deprecated_param keeps the empty list. For example,
                        // {"purchase": {"deprecated_param": ["a", "b"]}} yields
                        // DeprecatedEvent("purchase", ["a", "b"]).
                        val deprecatedEvent = DeprecatedEvent(key, tokens)
                        if (ruleTokens != null) {
                            deprecatedEvent.deprecateParams =
                                    Utility.convertJSONArrayToList(ruleTokens)
                        }
                        deprecatedEvents.add(deprecatedEvent)
                    }
                }
            }
        } catch (e: Exception) {
            /* swallow */
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, this)
        }
    }

    class DeprecatedEvent(var eventName: String, var deprecateParams: List<String>)
}
