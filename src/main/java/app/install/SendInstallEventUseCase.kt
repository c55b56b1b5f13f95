/*
 * Reports the app install. It reads the installer package and merges the app id and version into
 * the analytics parameters. It sends them inside DynamicDomainProvider.withDomain and routes the
 * result to one of two callbacks.
 */
package app.install

import app.analytics.AnalyticsTracker
import app.api.ApiError
import app.login.LoginResult
import com.evlemex.App
import domain.repository.DynamicDomainProvider
import org.json.JSONObject
import app.deeplink.AnalyticsTracker as AppIdentifiers

/** Sends the install event (app id, version and the analytics parameters) on the actual API domain. */
class SendInstallEventUseCase(
    private val analytics: AnalyticsTracker,
    private val dynamicDomain: DynamicDomainProvider,
) {
    suspend operator fun invoke(
        blAppId: String,
        appVersion: String,
        callback: () -> Unit,
        errorHandler: (ApiError) -> Unit,
    ) {
        val context = App.appContext
        // getInstallerPackageName is deprecated; an unknown installer (null) is sent as an empty
        // string.
        @Suppress("DEPRECATION")
        val installer = context.packageManager.getInstallerPackageName(context.packageName).orEmpty()
        // put overwrites analytics parameters of the same name, so bl_app_id and app_version
        // always carry the arguments.
        val json = JSONObject(analytics.getParams())
            .put("bl_app_id", blAppId)
            .put("app_version", appVersion)
            .toString()
        dynamicDomain.withDomain {
            // The Firebase installation id vouches for the install.
            when (val result = analytics.sendInstallEvent(installer, json, AppIdentifiers.installationId.orEmpty())) {
                is LoginResult.RegisterSuccess -> callback()
                is LoginResult.RegisterFailure -> errorHandler(result.error)
            }
        }
    }
}
