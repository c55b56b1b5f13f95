/*
 * Makes the device vibrate each time a Unit signal arrives, using the fragment's current context.
 * invoke builds a new instance through create and runs invokeSuspend on it at once, without
 * suspending. When the fragment returns no context, nothing happens and Unit is still returned.
 */
package app.auth.register;

import android.content.Context;

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

import dagger.hilt.android.internal.managers.ViewComponentManager;

import app.ui2.KeyboardAndVibration;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$10", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class FragmentContextRefresher extends SuspendLambda implements Function2<Object, Object, Object> {
    // The only state carried between instances; create passes the same fragment to every copy.
    public final AuthRegisterFragment fragment;

    public FragmentContextRefresher(AuthRegisterFragment authRegisterFragment, Continuation<? super FragmentContextRefresher> completion) {
        super(2, (Continuation) completion);
        this.fragment = authRegisterFragment;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        // The Unit argument carries no data, so unlike the field updaters nothing is stored on the
        // new instance.
        return (Continuation<Unit>) (Continuation) new FragmentContextRefresher(this.fragment, (Continuation) completion);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((FragmentContextRefresher) (Object) create((Unit) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // getContext can be null, and the vibration is then skipped rather than failing.
        Context context = this.fragment.getContext();
        if (context != null) {
            // vibrate takes a FragmentContextWrapper, so the fragment's context must be of that
            // wrapper type here.
            KeyboardAndVibration.vibrate((ViewComponentManager.FragmentContextWrapper) context);
        }
        return Unit.INSTANCE;
    }
}
