package app.auth

/** The screen `MainActivity` opens from its `launchScreen` extra ("login", "register", else the intro). */
enum class LaunchScreen { INTRO, LOGIN, REGISTER }
