/*
 * Checks under Robolectric that the manifest starts App as the App.instance singleton, that
 * App.sharedPreferences is the private preferences file named PREFERENCES_NAME, and that the app
 * name string resolves.
 */
package com.evlemex

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsTheApplicationFromTheManifest() {
        val app = RuntimeEnvironment.getApplication() as App
        assertSame(app, App.instance)
        // commit() writes synchronously, so the value is stored before the read through a freshly
        // fetched preferences object.
        App.sharedPreferences.edit().putString("app_language", "de").commit()
        assertEquals("de", App.appContext.getSharedPreferences(App.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("app_language", null))
        assertEquals("Evlemex", app.getString(R.string.app_name))
    }
}
