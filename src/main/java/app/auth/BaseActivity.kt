/*
 * Supplies an activity's Hilt wiring: a lazily built component manager, one-time field injection
 * once a context is available, a saved-state holder tied to the activity's life, and a view-model
 * factory that goes through Hilt. The component manager uses double-checked locking on a volatile
 * field, so concurrent callers still build only one.
 */
package app.auth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.AppActivityComponent
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * Hilt base of the app's activities (`MainActivity`, `WebViewActivity`): injects their @Inject
 * fields once a context is available and gives `by viewModels()` Hilt's view-model factory.
 */
abstract class BaseActivity : AppCompatActivity(), GeneratedComponentManagerHolder {

    /**
     * Kept from onCreate so that onDestroy can clear the same holder.
     */
    private var savedStateHandleHolder: SavedStateHandleHolder? = null

    @Volatile
    private var componentManager: ActivityComponentManager? = null
    private val componentManagerLock = Any()
    private var injected = false

    init {
        // Context-available listeners run during ComponentActivity.onCreate, so fields are
        // injected before subclass code that runs after super.onCreate.
        addOnContextAvailableListener { inject() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val holder = componentManager().savedStateHandleHolder
        // An invalid holder is given the activity's default creation extras, so view models that
        // need a SavedStateHandle can be created.
        if (holder.isInvalid) holder.setExtras(defaultViewModelCreationExtras)
        savedStateHandleHolder = holder
    }

    override fun onDestroy() {
        super.onDestroy()
        savedStateHandleHolder?.clear()
    }

    override fun componentManager(): ActivityComponentManager =
        componentManager ?: synchronized(componentManagerLock) {
            componentManager ?: ActivityComponentManager(this).also { componentManager = it }
        }

    override fun generatedComponent(): Any = componentManager().generatedComponent()

    protected open fun inject() {
        // The flag keeps a repeated call, such as a second context-available event, from injecting
        // twice.
        if (!injected) {
            injected = true
            (generatedComponent() as AppActivityComponent).inject(this)
        }
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)
}
