/*
 * The Application subclass. In onCreate it publishes itself, its context and its private
 * preferences through companion fields, then starts AppsFlyer and Firebase. It also owns the Hilt
 * application component manager, which creates AppComponent the first time a component is asked
 * for.
 */
package com.evlemex

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.di.AppComponent
import app.deeplink.AnalyticsInfoListener
import app.deeplink.AppsFlyerListener
import app.deeplink.DeepLinkHandler
import app.deeplink.DeepLinkUtils2
import app.deeplink.TaskResultCallback
import app.deeplink.ValueCallback2
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * The application: holds the app-wide context and preferences that the rest of the code reads as
 * `App.appContext`, `App.sharedPreferences` (Java: `App.AppGlobals.getAppContext()`).
 */
class App : Application(), GeneratedComponentManagerHolder {

    /** The singleton component ([AppComponent]), built on first use, as Hilt's application holds it. */
    private val componentManager = ApplicationComponentManager { AppComponent(ApplicationContextModule(this)) }

    override fun componentManager(): ApplicationComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so the listeners started below, and any later reader, find the
        // fields set.
        instance = this
        appContext = applicationContext
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        startAttribution()
    }

    /** AppsFlyer (conversion data and deep links) and Firebase (analytics, installation id, push token). */
    @Suppress("UNCHECKED_CAST")
    private fun startAttribution() {
        // Firebase must be initialized before the Firebase instances below are requested.
        FirebaseApp.initializeApp(this)
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), AppsFlyerListener(this), this)
        AppsFlyerLib.getInstance().subscribeForDeepLink(DeepLinkHandler())
        // init and the deep-link subscription are in place before start, so conversion and
        // deep-link callbacks have their handlers from the first event.
        AppsFlyerLib.getInstance().start(this)

        (FirebaseAnalytics.getInstance(this).appInstanceId as Task<Any>).addOnCompleteListener(AnalyticsInfoListener(this))
        (FirebaseInstallations.getInstance().id as Task<Any>).addOnCompleteListener(TaskResultCallback(0))
        // The push token task gets two listeners: a completion callback and one that runs only on
        // success.
        val token = FirebaseMessaging.getInstance().token
        (token as Task<Any>).addOnCompleteListener(TaskResultCallback(1))
        // addOnSuccessListener with no executor delivers on the main thread.
        token.addOnSuccessListener(ValueCallback2(0)::invoke)
    }

    companion object AppGlobals {
        const val PREFERENCES_NAME = "app_preferences"

        /**
         * These are lateinit, so reading any of them before onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
        lateinit var appContext: Context
        lateinit var sharedPreferences: SharedPreferences

        /** Set when a deep link waits to be opened in the cabinet: DeepLinkUtils.deferredPending. */
        var deepLinkPending by DeepLinkUtils2::deferredPending

        /** The same preferences, as `MainViewModel` reads them. */
        val sp: SharedPreferences get() = sharedPreferences
    }
}
