package app.tasks

import metrics.PerfMetric
import metrics.PerfTrigger
import events.UserDataStore
import events.AppEvent
import buffer.EventBuffer
import indexing.IndexingScheduler
import logging.EventLogger
import safety.CrashGuard
import executor.TaskExecutor
import login.LoginTracker
import invalidation.InvalidationTracker

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.c0_2
import androidx.fragment.app.i_2

import com.google.firebase.perf.metrics.AppStartTrace
import com.evlemex.App
import com.evlemex.activities.WebViewActivity

import java.util.Timer
import java.util.TimerTask

/** Runs one of several small deferred tasks, chosen by [kind]. */
class SwitchRunnable : Runnable {

    /**
     * target and argument are cast according to kind, so a mismatched pair throws
     * ClassCastException in run(). Kind 2 and any kind above 11 fall to the else branch.
     */
    val kind: Int
    val target: Any?
    val argument: Any?

    constructor(task: Runnable, callback: TaskExecutor.TaskCallback) {
        kind = 9
        argument = task
        target = callback
    }

    constructor(kind: Int, target: Any?, argument: Any?) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

    override fun run() {
        when (kind) {

            0 -> {
                val t = target as TaskQueue.PerfTask
                val r = argument as Runnable
                // The finally block makes sure onFinished runs even when the task throws, and the
                // exception still propagates.
                try { r.run() } finally { t.onFinished() }
            }

            1 -> {
                val ic = target as i_2.c_2
                val operation = argument as c0_2.b

                ic.a()
                // Level 2 is Log.VERBOSE, which matches the Log.v call.
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "Transition for operation " + operation + " has completed")
                }
            }

            3 -> {
                val names = target as InvalidationTracker
                @Suppress("UNCHECKED_CAST")
                val observer = argument as Array<String>
                observer.copyOf(observer.size)
                // the notification that would follow always fails with a NullPointerException
                throw NullPointerException()
            }

            4 -> {
                val publicKey = target as String
                val payload = argument as String
                if (!CrashGuard.isDisabled(UserDataStore::class.java)) {
                    try {
                        // The store is initialised on the first write, and apply() commits the
                        // edit asynchronously.
                        if (!UserDataStore.initialized.get()) UserDataStore.initStore()
                        val prefs = UserDataStore.sharedPreferences
                            ?: throw UninitializedPropertyAccessException("lateinit property sharedPreferences has not been initialized")
                        prefs.edit().putString(publicKey, payload).apply()
                    } catch (t: Throwable) {
                        CrashGuard.report(UserDataStore::class.java, t)
                    }
                }
            }

            5 -> {
                val token = target as Int?
                @Suppress("UNCHECKED_CAST")
                val events = argument as List<AppEvent>
                // Events whose code is in skipCodes, or in neither set, are dropped with no retry
                // and retryCount is left unchanged.
                if (!EventBuffer.skipCodes.contains(token)) {
                    if (EventBuffer.retryCodes.contains(token)) {
                        // give up after five retries, otherwise queue the events again
                        if (EventBuffer.retryCount >= 5) {
                            // This clears the whole pending buffer, not only this batch, and
                            // restarts the retry count.
                            EventBuffer.pendingEvents().clear()
                            EventBuffer.retryCount = 0
                        } else {
                            // Inserting at index 0 puts the returned events ahead of anything
                            // buffered since.
                            EventBuffer.pendingEvents().addAll(0, events)
                            EventBuffer.retryCount++
                        }
                    }
                }
            }

            6 -> {
                val self = target as IndexingScheduler
                val task = argument as TimerTask
                if (!CrashGuard.isDisabled(IndexingScheduler::class.java)) {
                    try {
                        // The inner catch only logs Exceptions, so CrashGuard receives Errors and
                        // other non-Exception throwables.
                        try {
                            val existing = self.timer
                            // Any earlier timer is cancelled first, so each scheduler has at most
                            // one repeating task.
                            existing?.cancel()
                            self.lastState = null

                            val newTimer = Timer()
                            // The task runs immediately, then every 1000 ms at a fixed rate.
                            newTimer.scheduleAtFixedRate(task, 0L, 1000L)
                            self.timer = newTimer
                        } catch (e: Exception) {
                            Log.e(IndexingScheduler.TAG, "Error scheduling indexing job", e)
                        }
                    } catch (t: Throwable) {
                        CrashGuard.report(IndexingScheduler::class.java, t)
                    }
                }
            }

            7 -> {
                val action = target as String
                val event = argument as AppEvent
                if (!CrashGuard.isDisabled(EventLogger::class.java)) {
                    try { EventLogger.sendEvent(action, event) }
                    catch (t: Throwable) { CrashGuard.report(EventLogger::class.java, t) }
                }
            }

            8 -> {
                val tracker = target as LoginTracker
                val heartbeat = argument as Bundle
                if (!CrashGuard.isDisabled(LoginTracker::class.java)) {
                    try { tracker.logger.logEvent(heartbeat, "fb_mobile_login_heartbeat") }
                    catch (t: Throwable) { CrashGuard.report(LoginTracker::class.java, t) }
                }
            }

            9 -> {
                val task = argument as Runnable
                val executor = target as TaskExecutor.TaskCallback
                try {
                    task.run()
                } catch (e: Exception) {
                    (executor as TaskExecutor.ExceptionForwarder).owner.onFailure(e)
                    // The failure is passed to the owner first and then rethrown, so the caller
                    // running this task still sees the exception.
                    throw e
                }
            }

            10 -> {
                val service = target as com.google.firebase.messaging.r_2
                val src     = argument as com.google.android.gms.tasks.TaskCompletionSource<*>
                try {
                    @Suppress("UNCHECKED_CAST")
                    (src as com.google.android.gms.tasks.TaskCompletionSource<Any?>)
                        .setResult(service.c())
                } catch (e: Exception) {
                    // An exception from c() fails the task instead of escaping run().
                    src.setException(e)
                }
            }

            11 -> {
                val trace = target   as AppStartTrace
                val metric = argument as PerfMetric.Builder

                trace.b.c(metric.p() as PerfMetric, PerfTrigger.FOREGROUND_BACKGROUND)
            }

            else -> {
                val activity = target   as WebViewActivity
                val url      = argument as String?
                if (url != null) {
                    var deepLink = Uri.parse(url)
                    // open the link in the Facebook app when it is installed
                    try {
                        App.AppGlobals.getAppContext().packageManager.getPackageInfo("com.facebook.katana", 0)
                        deepLink = Uri.parse("fb://facewebmodal/f?href=$url")
                    } catch (e: PackageManager.NameNotFoundException) { }
                      catch (e: Exception) { }
                    try {
                        activity.startActivity(Intent("android.intent.action.VIEW", deepLink))
                    } catch (e: Exception) {
                        // This is the fallback when no activity handles the first intent, and any
                        // exception it throws is not caught.
                        activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    }
                }
            }
        }
    }
}
