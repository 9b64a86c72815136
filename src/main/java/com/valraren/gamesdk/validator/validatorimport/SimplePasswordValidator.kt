/*
 * Judges the value only by the differences between neighbouring characters' codes after
 * lowercasing.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator

/**
 * Rejects a value too simple to guess: one character repeated ("aaaa", "1111") or a straight run up
 * or down the letters or digits ("abcd", "1234", "9876"), ignoring case.
 */
class SimplePasswordValidator(c: Context, errorMessage: Int) : AbstractValidator(c, errorMessage) {

    override fun isValid(value: String): Boolean {
        // Example: "1234" gives steps [1,1,1] and "aaaa" gives [0,0,0], so both are rejected;
        // "1357" gives [2,2,2] and is allowed.
        val steps = value.lowercase().zipWithNext { a, b -> b - a }
        // Empty and one-character values have no steps and pass, while a two-character run such as
        // "ab" is rejected.
        if (steps.isEmpty()) {
            return true
        }
        val step = steps[0]
        return !(step in -1..1 && steps.all { it == step })
    }
}
