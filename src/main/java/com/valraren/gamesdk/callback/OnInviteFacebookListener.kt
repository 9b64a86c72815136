/*
 * Reports an invite outcome: request id and count, or an error message.
 */
package com.valraren.gamesdk.callback

interface OnInviteFacebookListener {
    fun onSuccess(requestId: String?, numberOfPpl: Int)
    fun onError(message: String?)
}
