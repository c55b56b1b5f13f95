package app.auth.register;

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

/** Injects the dependencies of an {@link AuthRegisterFragment}. */
public interface FragmentInjector {
    /**
     * HiltFragmentBase calls this once per instance, on first attach.
     */
    void injectFragment(AuthRegisterFragment fragment);
}
