/*
 * Base for the auth fragments that connects them to the injection component. onAttach first
 * creates a context wrapper bound to the fragment and then fills its injected fields, once only.
 * getContext and onGetLayoutInflater hand out that wrapper, so code and inflated views see it. The
 * component manager is created lazily under a lock and is shared by generatedComponent and inject.
 * Injected fields are not ready before onAttach has run.
 */
package login

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.di.AppFragmentComponent
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * Hilt base of the auth screens: wraps the fragment context, injects the fragment's @Inject fields
 * once it is attached and gives `by viewModels()` Hilt's view-model factory.
 */
abstract class AuthBaseFragment : Fragment, GeneratedComponentManagerHolder {

    constructor() : super()

    constructor(@LayoutRes layoutId: Int) : super(layoutId)

    /**
     * Created on the first attach and kept for any later attach.
     */
    private var componentContext: ContextWrapper? = null
    /**
     * Read from the host context when the wrapper is made; it decides what getContext returns once
     * the fragment has detached.
     */
    private var disableGetContextFix = false

    @Volatile
    private var componentManager: FragmentComponentManager? = null
    private val componentManagerLock = Any()
    /**
     * Keeps a fragment that is attached again from being injected a second time.
     */
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // super.onAttach has already run, so the fragment has a host when the wrapper and then the
        // component are built.
        initializeComponentContext()
        inject()
    }

    private fun initializeComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun getContext(): Context? {
        // A detached fragment returns null, as a plain Fragment would, unless the fix is disabled.
        // In that case the wrapper from the earlier attach is still returned.
        if (super.getContext() == null && !disableGetContextFix) return null
        initializeComponentContext()
        return componentContext
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Views inflated through the cloned inflater get a context that wraps this fragment, not
        // only the activity.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    /**
     * Double-checked locking: the volatile read skips the lock once a manager exists. The second
     * check inside the lock stops two threads from each creating a manager.
     */
    override fun componentManager(): FragmentComponentManager =
        componentManager ?: synchronized(componentManagerLock) {
            componentManager ?: FragmentComponentManager(this).also { componentManager = it }
        }

    override fun generatedComponent(): Any = componentManager().generatedComponent()

    protected open fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as AppFragmentComponent).inject(this)
        }
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)
}
