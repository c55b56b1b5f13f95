/*
 * Forwards each message to the shared Logger.Writer under the tag WebView.
 */
package app.data

import logging.Logger

/** Writes what the cabinet's view model does to the system log under the tag "WebView". */
class RepositoryReader(private val logger: Logger) {
    fun log(message: String) = Logger.Writer.log("WebView", message)
}
