/*
 * Holds static helpers that hide the soft keyboard, either from a given view or from an activity's
 * focused view, and that fire a short vibration chosen by API level.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper

object KeyboardAndVibration {
    @JvmStatic
    fun hideKeyboard(activity: Activity){
        // A null view makes hideKeyboardFrom fall back to the activity's currently focused view.
        hideKeyboardFrom(activity, null)
    }

    fun hideKeyboardFrom(context: Context, view: View?) {
        // If the service is not an InputMethodManager, imm is null and the hide calls are skipped,
        // but focus is still cleared.
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Without a view, nothing happens unless the context is an Activity that has a focused
        // view.
        if (view == null) {
            (context as? Activity)?.currentFocus?.let {
                imm?.hideSoftInputFromWindow(it.windowToken, 0)
                it.clearFocus()
            }
        } else {
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
            view.clearFocus()
        }
    }

    @JvmStatic
    fun vibrate(wrapper: FragmentContextWrapper){
        // From API 31 the default vibrator comes from VibratorManager, and older versions read the
        // Vibrator service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = wrapper.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            wrapper.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // Devices without a vibrator skip the call entirely.
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above this is a 60 ms one-shot at default amplitude, and older
                // versions use the deprecated call with the same 60 ms.
                val effect = VibrationEffect.createOneShot(60L, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(60)
            }
        }
    }
}
