/*
 * Compares exactly with a fixed string that is read only at construction; when that string is
 * null, every value passes.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator

/** The value must differ from [other], the text given when the validator was made. */
class NotEqualValidator(c: Context, private val other: String?, errorMessage: Int) :
    AbstractValidator(c, errorMessage) {

    override fun isValid(value: String): Boolean {
        return value != other
    }
}
