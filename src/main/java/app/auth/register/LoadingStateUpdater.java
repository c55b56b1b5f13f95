/*
 * Locks or unlocks the register form as a loading flag changes. invoke builds a new instance
 * through create, which unboxes the Boolean into loading, and runs invokeSuspend at once. While
 * loading, the three input fields are disabled, the status icon loses its click listener and the
 * submit button shows its loading state. When loading ends, each of these is restored: the icon
 * gets a type-0 RegisterClickListener again, and the register button's enabled state is read back
 * from the view model.
 */
package app.auth.register;

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

import databinding.FragmentRegisterBinding;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$8", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class LoadingStateUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    // Unboxed from the Boolean passed to create; a null there throws NullPointerException before
    // the form is touched.
    public boolean loading;
    public final AuthRegisterFragment fragment;

    public LoadingStateUpdater(AuthRegisterFragment authRegisterFragment, Continuation<? super LoadingStateUpdater> completion) {
        super(2, (Continuation) completion);
        this.fragment = authRegisterFragment;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        LoadingStateUpdater loadingStateUpdater = new LoadingStateUpdater(this.fragment, (Continuation) completion);
        // The flag is copied into the new instance, so each emission is applied with its own
        // value.
        loadingStateUpdater.loading = ((Boolean) obj).booleanValue();
        return (Continuation<Unit>) (Continuation) loadingStateUpdater;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ((Boolean) obj).booleanValue();
        return ((LoadingStateUpdater) (Object) create((Boolean) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        boolean z = this.loading;
        AuthRegisterFragment authRegisterFragment = this.fragment;
        if (z) {
            // The binding is read from the fragment on each run and may be null; the whole update
            // is then skipped.
            FragmentRegisterBinding fragmentRegisterBinding = authRegisterFragment.binding;
            if (fragmentRegisterBinding != null) {
                fragmentRegisterBinding.firstField.setEnabled(false);
                fragmentRegisterBinding.secondField.setEnabled(false);
                fragmentRegisterBinding.thirdField.setEnabled(false);
                // Removing the listener stops taps on the icon from reaching onActionClick while
                // loading.
                fragmentRegisterBinding.statusIcon.setOnClickListener(null);
                fragmentRegisterBinding.submitButton.setLoading(true);
            }
        } else {
            FragmentRegisterBinding fragmentRegisterBinding2 = authRegisterFragment.binding;
            if (fragmentRegisterBinding2 != null) {
                fragmentRegisterBinding2.firstField.setEnabled(true);
                fragmentRegisterBinding2.secondField.setEnabled(true);
                fragmentRegisterBinding2.thirdField.setEnabled(true);
                // Type 0 makes a tap call the view model's onActionClick, the same action the icon
                // had before loading began.
                fragmentRegisterBinding2.statusIcon.setOnClickListener(new RegisterClickListener(authRegisterFragment, 0));
                fragmentRegisterBinding2.submitButton.setLoading(false);
                // The agreement still decides whether the button can be used.
                fragmentRegisterBinding2.registerButton.setEnabled(authRegisterFragment.getViewModel().isRegisterEnabled().getValue());
            }
        }
        return Unit.INSTANCE;
    }
}
