/*
 * Starts the web view activity with transition options and then closes the calling activity.
 */
package app.ui2

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.evlemex.activities.WebViewActivity

/**
 * Переходы между Activity.
 */
object ActivityNavigation {

    /**
     * Открывает [com.evlemex.activities.WebViewActivity] и завершает текущую Activity.
     * Анимации перехода отключены.
     */
    fun openWebViewAndFinish(activity: FragmentActivity) {
        // Passing 0 for both the enter and exit resource ids is what removes the animation.
        val opts = ActivityOptions.makeCustomAnimation(activity, 0, 0)
        val intent = Intent(activity, WebViewActivity::class.java)
        activity.startActivity(intent, opts.toBundle())
        activity.finish()
    }
}
