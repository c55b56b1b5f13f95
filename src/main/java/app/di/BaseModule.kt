/*
 * Feeds Hilt's view-model factory its component. AppViewModelComponentBuilder collects the
 * SavedStateHandle and ViewModelLifecycle that Hilt passes in. build() then creates a
 * ServiceModule from them and the app-wide component. That component's getHiltViewModelMap answers
 * the factory's lookups from buildProviders. Both builder setters must run before build().
 */
package app.di

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.Preconditions
import javax.inject.Provider

/**
 * The view-model component's type as Hilt declares it: Hilt's view-model factory reads the map of
 * view-model providers [buildProviders] returns. [ServiceModule] implements it.
 */
abstract class BaseModule : ViewModelComponent, GeneratedComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {

    /** View-model class -> its provider. */
    abstract fun buildProviders(): Map<Class<*>, Any>

    /**
     * The cast is unchecked, so every value buildProviders returns must be a Provider<ViewModel>;
     * a wrong entry fails only when the factory uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getHiltViewModelMap(): Map<Class<*>, Provider<ViewModel>> =
        buildProviders() as Map<Class<*>, Provider<ViewModel>>

    /**
     * There are no assisted-injection view models, so this map is always empty.
     */
    override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = emptyMap()
}

/** Builds a [ServiceModule] for each view model Hilt's factory creates. */
class AppViewModelComponentBuilder(
    private val singleton: AppComponent,
    private val retained: AppRetainedComponent,
) : ViewModelComponentBuilder {

    /**
     * Null until the matching setter runs; build() refuses to go on while either one is null.
     */
    private var savedStateHandle: SavedStateHandle? = null
    private var viewModelLifecycle: ViewModelLifecycle? = null

    override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder {
        savedStateHandle = Preconditions.checkNotNull(handle)
        return this
    }

    override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelComponentBuilder {
        this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle)
        return this
    }

    override fun build(): ViewModelComponent {
        // checkBuilderRequirement throws if a setter was skipped, which is why the !! below cannot
        // fail.
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle::class.java)
        Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle::class.java)
        return ServiceModule(singleton, viewModelLifecycle!!, savedStateHandle!!)
    }
}
