/*
 * Handles AppsFlyer unified deep-link callbacks, acting only on a FOUND result while no deep link
 * is stored yet. It normalizes the link's deep_link_value, or its "link" field as a fallback, then
 * hands the stored link to DeepLinkUtils2.handleDeepLink and sets linkFlagOne.
 */
package app.deeplink

import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

class DeepLinkHandler : DeepLinkListener {

    override fun onDeepLinking(deepLinkResult: DeepLinkResult) {

        if (DeepLinkUtils.deepLink.isNullOrEmpty()) {

            when (deepLinkResult.status) {

                DeepLinkResult.Status.FOUND -> {

                    val deepLink = deepLinkResult.deepLink

                    if (deepLink != null) {

                        try {

                            val deepLinkValue =
                                deepLink.deepLinkValue
                                    ?: deepLink.getStringValue("link")

                            if (!deepLinkValue.isNullOrEmpty()) {
                                DeepLinkUtils.normalizeDeepLink(deepLinkValue)
                            }

                            // With no value, deepLink stays null and this throws; the catch then
                            // skips both the handling and the flag.
                            DeepLinkUtils2.handleDeepLink(DeepLinkUtils.deepLink!!)

                            DeepLinkUtils2.linkFlagOne = true
                        }

                        catch (e: Exception) {
                            e.message
                        }

                    }

                }

                DeepLinkResult.Status.NOT_FOUND -> {

                }

                DeepLinkResult.Status.ERROR -> {
                    deepLinkResult.error.toString()
                }

            }

        }

    }

}
