package com.valraren.gamesdk.callback

interface OnPostFacebookListener {
    /**
     * requestId is nullable, so implementations must handle a missing id.
     */
    fun onSuccess(requestId: String?)
    fun onError(message: String?)
}
