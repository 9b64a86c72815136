/*
 * Pairs one text field with an ordered list of AbstractValidators; subclasses change only where
 * the message goes, by overriding showError and clearError.
 */
package com.valraren.gamesdk.validator

import android.widget.TextView
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

/**
 * Runs its validators, in the order added, on the text of [textView]; the first that fails puts its
 * message on the field with TextView.setError.
 */
open class Validate(private val textView: TextView) : AbstractValidate() {
    private val validators = ArrayList<AbstractValidator>()

    fun addValidator(validator: AbstractValidator?) {
        validator?.let { validators.add(it) }
    }

    override fun isValid(): Boolean {
        // The text is read once, so every validator sees the same value.
        val value = textView.text.toString()
        for (validator in validators) {
            val valid = try {
                validator.isValid(value)
            } catch (e: ValidatorException) {
                false
            }
            if (!valid) {
                showError(validator.message)
                // Later validators are skipped, so one call shows at most one message; with no
                // validators the field always passes.
                return false
            }
        }
        return true
    }

    /** An error already shown on the field by an earlier check of the same form stays. */
    protected open fun showError(message: String) {
        if (textView.error == null) {
            textView.error = message
        }
    }

    override fun clearError() {
        textView.error = null
    }
}
