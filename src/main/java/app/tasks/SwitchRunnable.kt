package app.tasks

import androidx.room.InvalidationTracker

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log


import com.evlemex.App
import com.evlemex.activities.WebViewActivity

import java.util.Timer
import java.util.TimerTask

/** Runs one of several small deferred tasks, chosen by [kind]. */
class SwitchRunnable : Runnable {

    /**
     * target and argument are cast according to kind, so a mismatched pair throws
     * ClassCastException in run(). Any kind but 3 falls to the else branch (kind 12: WebViewActivity and a URL).
     */
    val kind: Int
    val target: Any?
    val argument: Any?

    constructor(kind: Int, target: Any?, argument: Any?) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

    override fun run() {
        when (kind) {

            3 -> {
                val tracker = target as InvalidationTracker
                @Suppress("UNCHECKED_CAST")
                val tableNames = argument as Array<String>
                tracker.notifyObserversByTableNames(*tableNames)
            }

            else -> {
                val activity = target   as WebViewActivity
                val url      = argument as String?
                if (url != null) {
                    var deepLink = Uri.parse(url)
                    // open the link in the Facebook app when it is installed
                    try {
                        App.appContext.packageManager.getPackageInfo("com.facebook.katana", 0)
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
