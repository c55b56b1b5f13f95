/*
 * Builds the activity-retained component from the saved-state holder and implements it. The
 * component owns a retained lifecycle and hands out activity component builders bound to itself,
 * so every activity component shares this parent. The holder must be given before build, or build
 * throws.
 */
package app.di

import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.Preconditions

/** Builds the activity-retained component; Hilt's runtime keeps one per activity across recreation. */
class AppRetainedComponentBuilder(private val singleton: AppComponent) : ActivityRetainedComponentBuilder {

    /**
     * Null until savedStateHandleHolder() is called; build() throws if it still is.
     */
    private var savedStateHandleHolder: SavedStateHandleHolder? = null

    override fun savedStateHandleHolder(holder: SavedStateHandleHolder): ActivityRetainedComponentBuilder {
        // A null holder is rejected when it is passed.
        savedStateHandleHolder = Preconditions.checkNotNull(holder)
        return this
    }

    override fun build(): ActivityRetainedComponent {
        // Throws IllegalStateException when no holder was given, so the non-null assertion below
        // always holds.
        Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder::class.java)
        return AppRetainedComponent(singleton, savedStateHandleHolder!!)
    }
}

/** The activity-retained component: parent of the activity and view-model components. */
class AppRetainedComponent(
    val singleton: AppComponent,
    val savedStateHandleHolder: SavedStateHandleHolder,
) : ActivityRetainedComponent, GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint {

    /**
     * One lifecycle per retained component; Hilt's runtime reaches it through the lifecycle entry
     * point.
     */
    private val retainedLifecycle = RetainedLifecycleImpl()

    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = retainedLifecycle

    /**
     * A new builder on each call, so each activity instance gets its own component under the same
     * retained parent.
     */
    override fun activityComponentBuilder(): ActivityComponentBuilder = AppActivityComponentBuilder(singleton, this)
}
