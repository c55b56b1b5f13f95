/*
 * Changes a view's background on each focus change, using the blue gradient drawable while the
 * view holds focus and the default gradient background otherwise, both loaded from the application
 * context.
 */
package app.auth.register;

import android.content.Context;
import android.view.View;

import com.evlemex.App;
import com.evlemex.R;
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

import androidx.core.content.ContextCompat;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int unused = AuthRegisterFragment.defaultRequestCode;
        Context appContext = App.appContext;
        Context context = App.AppGlobals.getAppContext();
        int drawableId = hasFocus ? R.drawable.gradient_blue_animation : R.drawable.gradient_background_animation;
        view.setBackground(ContextCompat.getDrawable(context, drawableId));
    }
}
