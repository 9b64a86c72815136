/*
 * Turns the result of a Facebook game request dialog into calls on OnInviteFacebookListener:
 * cancel and errors become onError, and a sent request becomes onSuccess with its id and recipient
 * count.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

internal class InviteResultCallback(private val listener : OnInviteFacebookListener) : FacebookCallback<GameRequestDialog.Result> {

    override fun onCancel() {
        Log.d("invite_facebook", "user_cancel")
        listener.onError("user_cancel")
    }

    override fun onError(error: FacebookException) {
        Log.d("invite_facebook", "facebook_error" + error.message)
        listener.onError(error.message)
    }

    override fun onSuccess(result: GameRequestDialog.Result?) {
        if (result != null) {
            val requestRecipients = result.requestRecipients
            // A null result or one with no recipients reports nothing, so the listener gets
            // neither callback in that case.
            if (requestRecipients.size > 0) {
                listener.onSuccess(result.requestId, requestRecipients.size)
            }
        }
    }
}
