/*
 * Mirrors emitted strings into the third input field except while it holds focus. invoke creates a
 * new instance through create, which keeps the string in value, and immediately runs invokeSuspend
 * on it. Nothing in the body suspends, so each emission is handled synchronously before Unit is
 * returned.
 */
package app.auth.register;

import databinding.FragmentRegisterBinding;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$6", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class ThirdFieldTextUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    // Filled by create; null if an instance is used without going through create.
    public Object value;
    public final FragmentRegisterBinding binding;

    public ThirdFieldTextUpdater(FragmentRegisterBinding fragmentRegisterBinding, Continuation<? super ThirdFieldTextUpdater> completion) {
        super(2, (Continuation) completion);
        this.binding = fragmentRegisterBinding;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        // A fresh instance per emission, so each run works with its own string and the shared
        // binding.
        ThirdFieldTextUpdater thirdFieldTextUpdater = new ThirdFieldTextUpdater(this.binding, (Continuation) completion);
        thirdFieldTextUpdater.value = obj;
        return (Continuation<Unit>) (Continuation) thirdFieldTextUpdater;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The String cast rejects other argument types with ClassCastException before any view is
        // touched.
        return ((ThirdFieldTextUpdater) (Object) create((String) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Throws only if the resume value is a failure, which cannot come from invoke since it
        // passes Unit.
        ResultKt.throwOnFailure(obj);
        String str = (String) this.value;
        FragmentRegisterBinding fragmentRegisterBinding = this.binding;
        // Leaving a focused field alone keeps an emission from overwriting what the user is
        // typing.
        if (!fragmentRegisterBinding.thirdField.hasFocus()) {
            fragmentRegisterBinding.thirdField.setText(str);
        }
        return Unit.INSTANCE;
    }
}
