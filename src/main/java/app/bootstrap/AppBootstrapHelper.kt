package app.bootstrap

/** Injected into `MainActivity` (its `bootstrapHelper`); the activity calls none of its members. */
class AppBootstrapHelper
