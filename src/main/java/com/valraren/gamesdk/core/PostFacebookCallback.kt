/*
 * Forwards the outcome of a Facebook share to an optional OnPostFacebookListener, as a fixed
 * success message or an error string.
 */
package com.valraren.gamesdk.core

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

class PostFacebookCallback(private val listener: OnPostFacebookListener?) : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result?) {
        // A null share result reports nothing to the listener.
        if (result != null) {
            listener!!.onSuccess("Success")
        }
    }

    override fun onCancel() {
        listener?.onError("cancel")
    }

    override fun onError(error: FacebookException) {
        listener?.onError("FacebookException $error")
    }
}
