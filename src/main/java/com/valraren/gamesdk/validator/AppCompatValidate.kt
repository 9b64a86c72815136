/*
 * Routes a Validate's errors to a Material TextInputLayout's error line instead of its inner
 * EditText.
 */
package com.valraren.gamesdk.validator

import com.google.android.material.textfield.TextInputLayout

/**
 * A [Validate] of the EditText inside [textInputLayout], showing its error on the TextInputLayout.
 */
class AppCompatValidate(private val textInputLayout: TextInputLayout) :
    Validate(textInputLayout.editText!!) {

    override fun showError(message: String) {
        // Keeps a message already on the layout, as Validate.showError does for a plain field.
        if (textInputLayout.error == null) {
            textInputLayout.error = message
        }
    }

    override fun clearError() {
        textInputLayout.error = null
    }
}
