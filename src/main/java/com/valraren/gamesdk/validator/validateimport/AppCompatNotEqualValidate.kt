/*
 * Reads both fields each time it checks and compares them exactly, so "Hero" and "hero" count as
 * different; only the password layout's error is touched.
 */
package com.valraren.gamesdk.validator.validateimport

import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/**
 * Fails when the password field holds the same text as the username field; the error shows on the
 * password field.
 */
class AppCompatNotEqualValidate(
    private val editTextUsername: TextView,
    private val editTextPassword: TextInputLayout
) : AbstractValidate() {

    override fun isValid(): Boolean {
        // editText!! needs the layout to hold its EditText already.
        val password = editTextPassword.editText!!.text.toString()
        if (password != editTextUsername.text.toString()) {
            return true
        }
        // An error already on the password layout from an earlier check in the form is kept.
        if (editTextPassword.error == null) {
            editTextPassword.error =
                editTextPassword.context.getString(R.string.validator_username_different_from_pass)
        }
        return false
    }

    override fun clearError() {
        editTextPassword.error = null
    }
}
