/*
 * A check on a CheckBox's state rather than on text; the message comes from a string resource.
 */
package com.valraren.gamesdk.validator.validateimport

import android.widget.CheckBox
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.splay.R

/** Passes when [checkBox] (the Terms of Service box) is checked; otherwise the error shows on it. */
class CheckBoxValidate(private val checkBox: CheckBox) : AbstractValidate() {

    override fun isValid(): Boolean {
        if (checkBox.isChecked) {
            return true
        }
        // Unlike the text checks, this sets the error even when one is already showing.
        checkBox.error = checkBox.context.getString(R.string.validator_tos_required)
        return false
    }

    override fun clearError() {
        checkBox.error = null
    }
}
