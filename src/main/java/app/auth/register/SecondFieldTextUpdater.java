/*
 * Writes each emitted string into the second input field while the user is not focused on it.
 * invoke makes a new instance through create, which stores the string in value, then runs
 * invokeSuspend straight away. The body never suspends, so each emission is applied synchronously
 * and Unit is returned.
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

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$3", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class SecondFieldTextUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    // The string from create; left null on an instance built only by the constructor.
    public Object value;
    public final FragmentRegisterBinding binding;

    public SecondFieldTextUpdater(FragmentRegisterBinding fragmentRegisterBinding, Continuation<? super SecondFieldTextUpdater> completion) {
        super(2, (Continuation) completion);
        this.binding = fragmentRegisterBinding;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        // One instance per emission keeps runs from overwriting each other's value; only the
        // binding is shared.
        SecondFieldTextUpdater secondFieldTextUpdater = new SecondFieldTextUpdater(this.binding, (Continuation) completion);
        secondFieldTextUpdater.value = obj;
        return (Continuation<Unit>) (Continuation) secondFieldTextUpdater;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // A non-String argument throws ClassCastException here, before the field is changed.
        return ((SecondFieldTextUpdater) (Object) create((String) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried by the resume value; invoke always passes Unit, so a direct
        // call never takes that path.
        ResultKt.throwOnFailure(obj);
        String str = (String) this.value;
        FragmentRegisterBinding fragmentRegisterBinding = this.binding;
        // While the field has focus the emission is dropped, so text being typed is not replaced.
        if (!fragmentRegisterBinding.secondField.hasFocus()) {
            fragmentRegisterBinding.secondField.setText(str);
        }
        return Unit.INSTANCE;
    }
}
