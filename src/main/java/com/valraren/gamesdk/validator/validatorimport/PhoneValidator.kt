/*
 * Checks phone text against one compiled pattern shared by all instances.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R
import java.util.regex.Pattern

/**
 * A phone number: 9 to 15 digits, with an optional leading "+", around which spaces are ignored
 * (the register screen trims the number before sending it).
 */
class PhoneValidator(c: Context) : AbstractValidator(c, R.string.validator_phone) {

    override fun isValid(value: String): Boolean {
        // Because of the trim, " +123456789 " passes with 9 digits, "12345678" fails with 8, and
        // spaces inside the number always fail.
        return PHONE.matcher(value.trim()).matches()
    }

    companion object {
        private val PHONE = Pattern.compile("^\\+?[0-9]{9,15}$")
    }
}
