package com.evlemex

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * The application: holds the app-wide context and preferences that the rest of the code reads as
 * `App.appContext`, `App.sharedPreferences` (Java: `App.AppGlobals.getAppContext()`).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    companion object AppGlobals {
        const val PREFERENCES_NAME = "app_preferences"

        lateinit var instance: App
        lateinit var appContext: Context
        lateinit var sharedPreferences: SharedPreferences

        /** Set when a deep link waits to be opened in the cabinet. */
        var deepLinkPending = false
    }
}
