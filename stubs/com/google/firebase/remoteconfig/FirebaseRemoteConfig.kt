/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served here), with
 * only the members the app calls. It has no server: fetchAndActivate() takes the values of a local
 * setting, the system properties named "remoteconfig.<key>", and getString(key) serves the values
 * so activated. A test or tester sets the API domain list with, for example,
 * System.setProperty("remoteconfig.api_domains", """["https://first.example", "http://localhost"]""")
 * (or -Dremoteconfig.api_domains=... on the JVM's command line) before the app starts.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val active = HashMap<String, String>()

    /** Gives true when the values taken differ from the ones active before. */
    fun fetchAndActivate(): Task<Boolean> {
        val properties = System.getProperties()
        val fetched = properties.stringPropertyNames()
            .filter { it.startsWith(SETTING_PREFIX) }
            .associate { it.removePrefix(SETTING_PREFIX) to properties.getProperty(it) }
        val changed = synchronized(active) {
            (fetched != active).also {
                active.clear()
                active.putAll(fetched)
            }
        }
        // Returned already complete; the library's task completes only after a network fetch.
        return Tasks.forResult(changed)
    }

    /** The active value under [key], or "" when there is none. */
    fun getString(key: String): String = synchronized(active) { active[key] } ?: ""

    companion object {
        private const val SETTING_PREFIX = "remoteconfig."

        private val instance = FirebaseRemoteConfig()

        /**
         * Needs no initialized FirebaseApp, unlike the library's getInstance, which then throws.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
