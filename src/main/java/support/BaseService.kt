/*
 * Base for services that need injected fields. inject fills them once through the service
 * component, which componentManager creates lazily under a lock.
 */
package support

import android.app.Service
import app.di.AppServiceComponent
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/** Hilt base of the app's services: injects their @Inject fields in onCreate. */
abstract class BaseService : Service(), GeneratedComponentManagerHolder {

    @Volatile
    private var componentManager: ServiceComponentManager? = null
    private val componentManagerLock = Any()
    /**
     * Keeps inject from running twice.
     */
    private var injected = false

    override fun onCreate() {
        // Injection comes before super.onCreate, so a subclass can use its fields right after
        // calling super.onCreate.
        inject()
        super.onCreate()
    }

    override fun componentManager(): ServiceComponentManager =
        componentManager ?: synchronized(componentManagerLock) {
            componentManager ?: ServiceComponentManager(this).also { componentManager = it }
        }

    override fun generatedComponent(): Any = componentManager().generatedComponent()

    protected open fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as AppServiceComponent).inject(this)
        }
    }
}
