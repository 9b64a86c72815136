/*
 * Collects the checks of one screen and runs them in two passes: first every check's clearError,
 * then every check's isValid.
 */
package com.valraren.gamesdk.validator

import com.valraren.gamesdk.validatorimport.AbstractValidate

/**
 * The checks of one screen, in the order added. validate() runs every one of them, so each failure
 * is shown on its field; where two checks fail on one field, the first one's message stays.
 */
class Form {
    private val validates = ArrayList<AbstractValidate>()

    fun addValidates(validate: AbstractValidate?) {
        validate?.let { validates.add(it) }
    }

    fun validate(): Boolean {
        // Clearing first is needed because showError keeps any existing message, so without it a
        // corrected field would keep its old error.
        for (validate in validates) {
            validate.clearError()
        }
        var valid = true
        // There is no early return, so every failing field shows its error; an empty form returns
        // true.
        for (validate in validates) {
            if (!validate.isValid()) {
                valid = false
            }
        }
        return valid
    }
}
