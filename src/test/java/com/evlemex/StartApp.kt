/*
 * Runs the app once against a live stub server and prints what its first screen shows. The
 * backend's URL goes into the api.url system property before the launch, and the server is stopped
 * in finally even if the launch throws.
 */
package com.evlemex

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.launchMain

/**
 * The README's start command (not a test: `mvn test -Dtest=StartApp`): starts the stub backend
 * (stubs/backend) on a free local port, launches MainActivity under Robolectric from the launcher
 * intent as Android would, and prints the texts the screen shows after start-up.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = StubBackend().start()
        System.setProperty("api.url", backend.baseUrl)
        try {
            val activity = launchMain().get()
            println("[app] ${activity.javaClass.simpleName} shows:")
            printTexts(activity.window.decorView)
        } finally {
            backend.stop()
        }
    }

    /**
     * Walks the view tree depth first and skips a hidden view together with its whole subtree. It
     * prints every non-blank TextView text, so buttons, being TextView subclasses, are printed
     * too.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
