package model

/** An app that cabinet links of [scheme] open, installed from the store by [packageName]. */
data class ExternalApp(
    val name: String,
    val scheme: String,
    val packageName: String,
)
