/*
 * The base type Form holds; each subclass checks its own fields and sets or clears their error
 * messages.
 */
package com.valraren.gamesdk.validatorimport

/**
 * One check of a Form on its field(s). [isValid] shows the check's error on its field when it
 * fails; [clearError] takes the error away before the form checks again.
 */
abstract class AbstractValidate {

    abstract fun isValid(): Boolean

    abstract fun clearError()
}
