/*
 * Maps each FieldState to one drawable. The `when` is exhaustive, so a new state will not compile
 * until it gets a background here.
 */
package inputstate

import android.view.View
import com.evlemex.R

/** Shows a field's state as its background. */
object FieldStateBinder {
    fun bind(view: View, state: FieldState) {
        view.setBackgroundResource(
            when (state) {
                FieldState.ACTIVE -> R.drawable.gradient_blue_animation
                FieldState.INACTIVE -> R.drawable.gradient_background_animation
                FieldState.ERROR -> R.drawable.field_error_background
            }
        )
    }
}
