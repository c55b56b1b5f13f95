/*
 * Sets the register form's status icon to match each UiState emitted. invoke builds a new instance
 * through create, which stores the state, then runs invokeSuspend at once. The enum's ordinal
 * picks one of three drawables, each loaded from the application context. Any ordinal above 2
 * throws NoWhenBranchMatchedException, so a new UiState constant also needs a branch here.
 */
package app.auth.register;

import android.content.Context;
import android.widget.ImageView;

import com.evlemex.App;
import com.evlemex.R;

import databinding.FragmentRegisterBinding;
import androidx.core.content.ContextCompat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$7", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class StateIconUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    // The UiState passed to create; it is cast back in invokeSuspend.
    public Object state;
    public final FragmentRegisterBinding binding;

    public StateIconUpdater(FragmentRegisterBinding fragmentRegisterBinding, Continuation<? super StateIconUpdater> completion) {
        super(2, (Continuation) completion);
        this.binding = fragmentRegisterBinding;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        StateIconUpdater stateIconUpdater = new StateIconUpdater(this.binding, (Continuation) completion);
        stateIconUpdater.state = obj;
        return (Continuation<Unit>) (Continuation) stateIconUpdater;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The cast makes a non-UiState argument fail before the icon changes.
        return ((StateIconUpdater) (Object) create((AuthRegisterViewModel.UiState) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Branching on the ordinal ties the chosen icon to the declaration order of UiState, so
        // reordering its constants changes which icon each state shows.
        int ordinal = ((AuthRegisterViewModel.UiState) this.state).ordinal();
        ImageView imageView;
        Context context;
        int drawableId;
        // Example: ordinal 0 shows ic_port_active; ordinals 1 and 2 use the two numeric resource
        // ids below.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                imageView = this.binding.statusIcon;
                Context appContext = App.appContext;
                context = App.AppGlobals.getAppContext();
                drawableId = 2131165394;
            } else {
                imageView = this.binding.statusIcon;
                Context appContext = App.appContext;
                context = App.AppGlobals.getAppContext();
                drawableId = 2131165393;
            }
        } else {
            imageView = this.binding.statusIcon;
            Context appContext = App.appContext;
            context = App.AppGlobals.getAppContext();
            drawableId = R.drawable.ic_port_active;
        }
        // All three branches end here, with only the drawable id differing between them.
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableId));
        return Unit.INSTANCE;
    }
}
