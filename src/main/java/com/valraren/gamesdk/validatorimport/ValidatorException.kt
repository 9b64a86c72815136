/*
 * Exception that isValid declares through @Throws; each constructor passes the optional message
 * and cause straight to Exception.
 */
package com.valraren.gamesdk.validatorimport

class ValidatorException : Exception {


    constructor() : super() {}

    constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable) {}

    constructor(detailMessage: String?) : super(detailMessage) {}

    constructor(throwable: Throwable?) : super(throwable) {}

    companion object {

        private const val serialVersionUID = 1L
    }

}
