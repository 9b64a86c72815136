package com.valraren.gamesdk.callback

interface OnPostFacebookListener {
    /**
     * message is nullable, so implementations must handle a missing message.
     */
    fun onSuccess(message: String?)
    fun onError(message: String?)
}
