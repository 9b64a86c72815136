/*
 * A text validator for Validate that fails only on the empty string, so a value made only of
 * spaces passes.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/** The field must not be empty. */
class NotEmptyValidator(c: Context) : AbstractValidator(c, R.string.validator_not_empty) {

    override fun isValid(value: String): Boolean {
        return value.isNotEmpty()
    }
}
