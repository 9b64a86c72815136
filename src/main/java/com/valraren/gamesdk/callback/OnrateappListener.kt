package com.valraren.gamesdk.callback

interface OnrateappListener {
    /**
     * requestId is nullable, so implementations must handle a missing id.
     */
    fun onSuccess(requestId: String?)
    fun onError(message: String?)
}
