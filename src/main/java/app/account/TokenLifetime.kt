package app.account

/** How long a stored session lasts; AccountStore keeps it with the account. */
enum class TokenLifetime { REUSABLE, DISPOSABLE, LEGACY, DEMO, FORCE_WEBVIEW }
