/*
 * A text validator whose rule is supplied later; the pattern is compiled in setPattern, so a
 * malformed pattern throws there rather than in isValid.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException
import java.util.regex.Pattern

/** The whole value must match the pattern given by [setPattern]. */
class RegExpValidator(c: Context, errorMessage: Int) : AbstractValidator(c, errorMessage) {
    /**
     * Null until setPattern is called; a later call replaces it.
     */
    private var regex: Pattern? = null

    fun setPattern(pattern: String) {
        regex = Pattern.compile(pattern)
    }

    @Throws(ValidatorException::class)
    override fun isValid(value: String): Boolean {
        // Without a pattern this throws, and Validate turns that into a failure; matches() needs
        // the whole value, so "[0-9]+" rejects "12a".
        val pattern = regex ?: throw ValidatorException("No pattern was set")
        return pattern.matcher(value).matches()
    }
}
