package textspan

/** The clickable part of a text and what a click on it does. */
class ClickableText(val text: String, val onClick: () -> Unit)
