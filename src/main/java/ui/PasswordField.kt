/*
 * Turns one EditText into a masked password field.
 */
package ui

import android.graphics.Typeface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.widget.EditText

/** Makes [field] a hidden-password input in the regular typeface. */
fun setupPasswordField(field: EditText) {
    field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    // Set after inputType, because a password input type switches the field to a monospace face.
    field.typeface = Typeface.DEFAULT
    field.transformationMethod = PasswordTransformationMethod.getInstance()
}
