/*
 * Applies a given field state to the registration password input through the shared field-state
 * binder.
 */
package app.auth.register

import databinding.FragmentRegisterBinding
import inputstate.FieldState
import inputstate.FieldStateBinder

class PasswordInputBinder(private val value: FieldState, private val binding: FragmentRegisterBinding) {
    fun bind() {
        FieldStateBinder.bind(binding.inputPassword, value)
    }
}
