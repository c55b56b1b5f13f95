/*
 * The three looks of a field, each of which FieldStateBinder maps to a background.
 */
package inputstate

/** State of an input field: being edited, idle, or marked as wrong. */
enum class FieldState {
    ACTIVE,
    INACTIVE,
    ERROR,
}
