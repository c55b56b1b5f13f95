/*
 * Handles two view-model callbacks in one class, selected by type. Type 0 ignores its Boolean
 * argument and launches a coroutine in the view model's scope. Any other type takes a LoginError,
 * clears the loading flag, and then launches RegisterResultAction with that error in the same
 * scope.
 */
package app.auth.register;

import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.errors.LoginError;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ViewModelActionHandler implements Function1<Object, Unit> {
    public final int type;
    public final AuthRegisterViewModel viewModel;

    public ViewModelActionHandler(AuthRegisterViewModel authRegisterViewModel, int i) {
        this.type = i;
        this.viewModel = authRegisterViewModel;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int i = this.type;
        AuthRegisterViewModel model = this.viewModel;
        switch (i) {
            case 0:
                // The Boolean is cast but never used, so only a non-Boolean argument makes a
                // difference, by throwing ClassCastException.
                Boolean it = (Boolean) obj;
                BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new FacebookLoginSuccessCoroutine(model).invoke(continuation));
                return Unit.INSTANCE;
            default:
                // The cast comes before the flag is cleared, so an argument of the wrong type
                // leaves loading unchanged.
                LoginError loginError = (LoginError) obj;
                MutableStateFlow mutableState = model.loadingState;
                // Reset the flag to false, retrying until the swap succeeds.
                Object current;
                do {
                    current = mutableState.getValue();
                } while (!mutableState.compareAndSet(current, Boolean.FALSE));
                // The flag is already false when the result action is launched, so that action
                // starts with loading cleared.
                BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new RegisterNewUserAction.RegisterResultAction(model, loginError).run(continuation));
                return Unit.INSTANCE;
        }
    }
}
