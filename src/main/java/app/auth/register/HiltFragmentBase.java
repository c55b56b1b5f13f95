/*
 * Connects a fragment to Hilt. On attach it builds a context wrapper once and injects the fragment
 * through the component at most once. It also routes layout inflation, the view-model factory and
 * getContext through that wrapper or component. The component manager is created lazily under a
 * lock, so concurrent first calls still end up with one manager. Injection casts the component to
 * FragmentInjector and this to AuthRegisterFragment, so an instance must be of that type.
 */
package app.auth.register;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

/**
 * Base class of {@link AuthRegisterFragment} that wraps the fragment context and injects the
 * fragment once it is attached.
 */
public abstract class HiltFragmentBase extends Fragment implements GeneratedComponentManager<Object> {

    /**
     * Built once by initializeContextWrapper and then kept across detach; getContext hands it out
     * in place of the base context.
     */
    public ViewComponentManager.FragmentContextWrapper contextWrapper;
    /**
     * True when the context-fix flag was disabled at the moment the wrapper was built; getContext
     * then keeps returning the wrapper after the base context is gone.
     */
    public boolean hiltContext;
    /**
     * volatile so the unlocked null check in generatedComponent sees a fully constructed manager.
     */
    public volatile FragmentComponentManager componentManager;
    /**
     * Guards only the first creation of componentManager.
     */
    public final Object lock = new Object();
    /**
     * Set before injectFragment is called, so repeated onAttach calls on the same instance inject
     * only once.
     */
    public boolean injected = false;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check if the Hilt Fragment is being used correctly.
        ViewComponentManager.FragmentContextWrapper contextWrapper = this.contextWrapper;
        // Fails when a kept wrapper belongs to a different activity than the one now attaching,
        // which happens if the fragment instance is reused under a new host.
        Preconditions.checkState(
                contextWrapper == null
                || FragmentComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");

        // The wrapper must exist before injection, because the component reached through
        // generatedComponent belongs to this fragment.
        initializeContextWrapper();

        if (!injected) {
            injected = true;
            ((FragmentInjector) generatedComponent()).injectFragment((AuthRegisterFragment) this);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeContextWrapper();
        // Same once-only rule as the Activity overload; both overloads can run during a single
        // attach, and the shared flag stops the second from injecting again.
        if (!injected) {
            injected = true;
            ((FragmentInjector) generatedComponent()).injectFragment((AuthRegisterFragment) this);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // The cloned inflater uses a context that wraps this fragment, so views inflated for it
        // are tied to the fragment and not only to the activity.
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        return layoutInflater
                .cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    public HiltFragmentBase() {}

    public HiltFragmentBase(int layoutId) {
        super(layoutId);
    }

    /** Returns the generated component of this fragment, creating its manager on first use. */
    @Override
    public final Object generatedComponent() {
        // The outer check skips the lock once the manager exists; the inner check stops two racing
        // threads from each creating one.
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    public final void initializeContextWrapper() {
        // The wrapper is built once and kept across detach. hiltContext records
        // FragmentGetContextFix.isFragmentGetContextFixDisabled at that moment.
        if (contextWrapper == null) {
            // super.getContext is used because the override below calls this method and would
            // otherwise recurse.
            Context context = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(context, this);
            // Read once together with the wrapper, so later changes to the flag do not affect this
            // fragment.
            hiltContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hands the base factory to DefaultViewModelFactories, whose result becomes the factory
        // for this fragment's view models.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Returns the wrapped context, or null when the fragment has no context and the wrapped one
     * is not kept.
     */
    @Override
    public final Context getContext() {
        // Example: after detach super.getContext() is null; with hiltContext false this returns
        // null, with hiltContext true the kept wrapper is returned.
        if (super.getContext() == null && !hiltContext) {
            return null;
        }
        // Builds the wrapper on demand when a base context exists but onAttach has not built it
        // yet.
        initializeContextWrapper();
        return contextWrapper;
    }
}
