/*
 * A two-way result type; Nothing in each branch lets either branch stand for any LoginResult<S,
 * E>.
 */
package app.login

/** The outcome of a request: a success with its value or a failure with its error. */
sealed class LoginResult<out S, out E> {
    data class RegisterSuccess<out S>(val session: S) : LoginResult<S, Nothing>()
    data class RegisterFailure<out E>(val error: E) : LoginResult<Nothing, E>()
}
