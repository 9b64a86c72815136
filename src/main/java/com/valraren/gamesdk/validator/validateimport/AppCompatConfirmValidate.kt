/*
 * Compares the two layouts' texts exactly, case and spaces included, and only ever sets or clears
 * the confirmation layout's error.
 */
package com.valraren.gamesdk.validator.validateimport

import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/**
 * Passes when the confirmation field holds the same text as the password field; otherwise the
 * error shows on the confirmation field.
 */
class AppCompatConfirmValidate(
    private val editTextPassword: TextInputLayout,
    private val editTextConfirmPassword: TextInputLayout
) : AbstractValidate() {

    override fun isValid(): Boolean {
        // Both layouts must already hold their EditText, or editText!! throws.
        val password = editTextPassword.editText!!.text.toString()
        val confirmation = editTextConfirmPassword.editText!!.text.toString()
        if (password == confirmation) {
            return true
        }
        // The null check keeps a message an earlier check in the same form put on this layout,
        // such as one from an AppCompatValidate on it.
        if (editTextConfirmPassword.error == null) {
            editTextConfirmPassword.error =
                editTextConfirmPassword.context.getString(R.string.validator_confirm_password)
        }
        return false
    }

    override fun clearError() {
        editTextConfirmPassword.error = null
    }
}
