package com.valraren.gamesdk.callback

interface OnrateappListener {
    /**
     * message is nullable, so implementations must handle a missing message.
     */
    fun onSuccess(message: String?)
    fun onError(message: String?)
}
