// Stand-in for the Customer.io Android SDK (io.customer.sdk), which Maven Central does not serve.
// It has only the members the app calls and records what it is given, in order, so the app's
// identify / device-token / push-metric calls can be run and checked here.
package io.customer.sdk

import io.customer.sdk.data.request.MetricEvent

class CustomerIO private constructor() {

    /** One push metric as the app reported it. */
    data class Metric(val deliveryId: String, val event: MetricEvent, val deviceToken: String)

    /** The profile the device is identified as, or null before identify. */
    var identifier: String? = null
        private set

    /** The push token registered for the identified profile, or null. */
    var deviceToken: String? = null
        private set

    /**
     * Metrics are only appended here and kept for the life of the process, where the Customer.io
     * SDK sends them to its servers.
     */
    val metrics = mutableListOf<Metric>()

    fun identify(identifier: String) {
        this.identifier = identifier
    }

    fun registerDeviceToken(deviceToken: String) {
        this.deviceToken = deviceToken
    }

    fun trackMetric(deliveryID: String, event: MetricEvent, deviceToken: String) {
        metrics.add(Metric(deliveryID, event, deviceToken))
    }

    companion object {
        private var instance: CustomerIO? = null

        @JvmStatic
        @Synchronized
        fun instance(): CustomerIO = instance ?: CustomerIO().also { instance = it }
    }
}
