/*
 * Base for validators that hold a Context and an error message, taken from a string resource or
 * given as text; subclasses supply the check in isValid.
 */
package com.valraren.gamesdk.validatorimport

import android.content.Context

abstract class AbstractValidator {
    var context: Context
    /**
     * Only the resource constructor sets this; with the String constructor it stays 0.
     */
    private var mErrorMessageRes: Int = 0
    val message: String

    constructor(c: Context, errorMessageRes: Int) {
        context = c

        mErrorMessageRes = errorMessageRes

        this.message = context.getString(mErrorMessageRes)
    }

    constructor(c: Context, errorMessageString: String) {
        context = c

        message = errorMessageString
    }

    @Throws(ValidatorException::class)
    abstract fun isValid(value: String): Boolean

}
