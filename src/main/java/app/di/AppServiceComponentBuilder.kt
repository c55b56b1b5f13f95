/*
 * Builds and implements the per-service component: the builder requires the service, and injection
 * gives AuthenticatorService a new GoogleLogout while other services get nothing.
 */
package app.di

import android.app.Service
import auth.GoogleLogout
import com.evlemex.services.AuthenticatorService
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.Preconditions

/** Builds the component of one service. */
class AppServiceComponentBuilder(private val singleton: AppComponent) : ServiceComponentBuilder {

    /**
     * Null until service() is called; build() throws if it still is.
     */
    private var service: Service? = null

    override fun service(service: Service): ServiceComponentBuilder {
        this.service = Preconditions.checkNotNull(service)
        return this
    }

    override fun build(): ServiceComponent {
        // Throws IllegalStateException when service() was never called, so the non-null assertion
        // below always holds.
        Preconditions.checkBuilderRequirement(service, Service::class.java)
        return AppServiceComponent(singleton, service!!)
    }
}

/** The service component: injects the services that extend `support.BaseService`. */
class AppServiceComponent(val singleton: AppComponent, val service: Service) : ServiceComponent, GeneratedComponent {

    fun inject(service: Service) {
        // Each injection creates a new GoogleLogout; any service that is not an
        // AuthenticatorService is left as it is.
        if (service is AuthenticatorService) service.googleLogout = GoogleLogout()
    }
}
