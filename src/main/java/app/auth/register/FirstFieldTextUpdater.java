/*
 * Copies each string the form state emits into the first input field, unless that field has focus.
 * invoke builds a fresh instance through create, which stores the string in value, and then runs
 * invokeSuspend on it at once. The body never suspends, so each call finishes synchronously and
 * returns Unit.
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

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$1", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class FirstFieldTextUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    // Holds the string handed to create. It stays null on an instance made only by the
    // constructor, and setText would then receive null.
    public Object value;
    public final FragmentRegisterBinding binding;

    public FirstFieldTextUpdater(FragmentRegisterBinding fragmentRegisterBinding, Continuation<? super FirstFieldTextUpdater> completion) {
        super(2, (Continuation) completion);
        this.binding = fragmentRegisterBinding;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        // A new instance is made per emission, so concurrent runs never share value; the binding
        // is the one thing passed along.
        FirstFieldTextUpdater firstFieldTextUpdater = new FirstFieldTextUpdater(this.binding, (Continuation) completion);
        firstFieldTextUpdater.value = obj;
        return (Continuation<Unit>) (Continuation) firstFieldTextUpdater;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The casts fix the argument types: a non-String first argument throws ClassCastException
        // before any text is touched.
        return ((FirstFieldTextUpdater) (Object) create((String) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows when the resume value carries a failure; invoke always passes Unit, so this
        // path does nothing for direct calls.
        ResultKt.throwOnFailure(obj);
        String str = (String) this.value;
        FragmentRegisterBinding fragmentRegisterBinding = this.binding;
        // A focused field is skipped so an emitted value cannot replace text the user is editing
        // at that moment.
        if (!fragmentRegisterBinding.firstField.hasFocus()) {
            fragmentRegisterBinding.firstField.setText(str);
        }
        return Unit.INSTANCE;
    }
}
