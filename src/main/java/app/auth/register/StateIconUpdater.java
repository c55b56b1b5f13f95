package app.auth.register;

import android.content.Context;
import android.widget.ImageView;

import com.evlemex.App;
import com.evlemex.R;

import databinding.FragmentRegisterBinding;
import compat.ContextCompat;

import continuations.Continuation;
import intrinsics.CoroutineSingletons;
import runtime.ErrorReporter;
import runtime.UnmatchedStatusException;
import suspending.CoroutineDebugMetadata;
import suspending.SuspendLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@CoroutineDebugMetadata(c = "com.evlemex.feature_auth.presentation.register.AuthRegisterFragment$applyObservers$1$7", f = "AuthRegisterFragment.kt", l = {}, m = "invokeSuspend")
public final class StateIconUpdater extends SuspendLambda implements Function2 {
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
        return ((StateIconUpdater) (Object) create((AuthRegisterViewModel.UiState) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ErrorReporter.rethrowIfFailure(obj);
        int ordinal = ((AuthRegisterViewModel.UiState) this.state).ordinal();
        ImageView imageView;
        Context context;
        int drawableId;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    // Only ordinals 0 to 2 have an icon. Any further UiState constant lands here
                    // and throws instead of keeping a stale icon.
                    throw new UnmatchedStatusException(0);
                }
                imageView = this.binding.statusIcon;
                Context appContext = App.appContext;
                context = App.AppGlobals.getAppContext();
                Object lock = ContextCompat.sLock;
                // These are literal drawable resource ids. They only stay valid while they match
                // the generated R values.
                drawableId = 2131165394;
            } else {
                imageView = this.binding.statusIcon;
                Context appContext = App.appContext;
                context = App.AppGlobals.getAppContext();
                Object lock = ContextCompat.sLock;
                drawableId = 2131165393;
            }
        } else {
            imageView = this.binding.statusIcon;
            Context appContext = App.appContext;
            context = App.AppGlobals.getAppContext();
            Object lock = ContextCompat.sLock;
            drawableId = R.drawable.ic_port_active;
        }
        // The drawable always loads from the application context, whichever screen holds the view.
        imageView.setImageDrawable(ContextCompat.Api21Impl.getDrawable(context, drawableId));
        return Unit.INSTANCE;
    }
}
