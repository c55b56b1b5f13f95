// Stand-in for the Customer.io SDK's push metric kinds (see stubs/io/customer/sdk/CustomerIO.kt).
package io.customer.sdk.data.request

enum class MetricEvent {
    delivered, opened
}
