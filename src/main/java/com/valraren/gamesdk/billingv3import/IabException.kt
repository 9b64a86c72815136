/*
 * Wraps an IabResult as an exception whose message comes from that result; the int-and-message
 * constructors build the IabResult first and then delegate.
 */
package com.valraren.gamesdk.billingv3import

class IabException : Exception {
    /**
     * Public and mutable, so the result getter can return null after construction.
     */
    var mResult: IabResult? = null

    constructor(response: Int, message: String?) : this(IabResult(response, message))

    constructor(response: Int, message: String?, cause: Exception?) : this(IabResult(response, message), cause)

    @JvmOverloads
    constructor(result: IabResult, cause: Exception? = null) : super(result.message, cause) {
        mResult = result
    }

    val result: IabResult?
        get() {
            return mResult
        }
}
