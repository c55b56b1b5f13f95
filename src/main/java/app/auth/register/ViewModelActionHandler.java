package app.auth.register;

import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import errors.LoginError;
import flow.MutableState;
import async.Coroutines;

/**
 * type 0 ignores its Boolean and launches FacebookLoginSuccessCoroutine. Any other type takes a
 * LoginError and handles the register result.
 */
public final class ViewModelActionHandler implements Function1 {
    public final int type;
    public final AuthRegisterViewModel viewModel;

    public ViewModelActionHandler(AuthRegisterViewModel authRegisterViewModel, int i) {
        this.type = i;
        this.viewModel = authRegisterViewModel;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.type;
        AuthRegisterViewModel model = this.viewModel;
        switch (i) {
            case 0:
                Boolean it = (Boolean) obj;
                Coroutines.launch(ViewModelKt.getViewModelScope(model), null, new FacebookLoginSuccessCoroutine(model, null), 3);
                return Unit.INSTANCE;
            default:
                LoginError loginError = (LoginError) obj;
                MutableState mutableState = model.loadingState;
                // Reset the flag to false, retrying until the swap succeeds.
                Object current;
                do {
                    current = mutableState.getValue();
                } while (!mutableState.compareAndSet(current, Boolean.FALSE));
                // The result action is launched only after the loading flag is already false.
                Coroutines.launch(ViewModelKt.getViewModelScope(model), null, new RegisterResultAction(model, loginError, null), 3);
                return Unit.INSTANCE;
        }
    }
}
