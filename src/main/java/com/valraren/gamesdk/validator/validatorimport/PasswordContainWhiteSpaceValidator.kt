/*
 * Fails if any character is whitespace by Kotlin's Char.isWhitespace, so "ab cd" or a trailing tab
 * is rejected and an empty value passes.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/** The password must contain no whitespace. */
class PasswordContainWhiteSpaceValidator(c: Context) :
    AbstractValidator(c, R.string.validator_password_white_space) {

    override fun isValid(value: String): Boolean {
        return value.none { it.isWhitespace() }
    }
}
