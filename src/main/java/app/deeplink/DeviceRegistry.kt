/*
 * Holds one process-wide flag that ConsentState sets when it registers or defers the push token.
 */
package app.deeplink

/** Whether the push token has been registered with Customer.io for the identified user. */
object DeviceRegistry {
    var tokenRegistered = false
}
