/*
 * Handles clicks on the register screen, with one class serving several views selected by the type
 * given at construction. Type 1 hides the keyboard and then starts RegisterClickCoroutine in a new
 * scope on the IO dispatcher. Type 0 and every other value call the view model's onActionClick.
 */
package app.auth.register;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

import app.ui2.KeyboardAndVibration;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class RegisterClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick: 1 for the keyboard-and-launch path, any other value for
     * onActionClick.
     */
    public final int type;
    public final AuthRegisterFragment fragment;

    public RegisterClickListener(AuthRegisterFragment fragment, int i) {
        this.type = i;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.type;
        AuthRegisterFragment target = this.fragment;
        switch (i) {
            case 0:
                int unused = AuthRegisterFragment.defaultRequestCode;
                target.getViewModel().onActionClick();
                return;
            case 1:
                int unused2 = AuthRegisterFragment.defaultRequestCode;
                FragmentActivity v = target.getActivity();
                // getActivity is null when the fragment is not attached; only the keyboard step is
                // skipped then, and the coroutine still starts.
                if (v != null) {
                    KeyboardAndVibration.hideKeyboard(v);
                }
                // The scope is created here with no parent job, so the coroutine is not cancelled
                // with the fragment or its view.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new RegisterClickCoroutine(target).invoke(continuation));
                return;
            default:
                int unused3 = AuthRegisterFragment.defaultRequestCode;
                target.getViewModel().onActionClick();
                return;
        }
    }
}
