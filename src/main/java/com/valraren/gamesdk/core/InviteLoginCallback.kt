/*
 * After a Facebook login succeeds, builds a game request limited to friends who do not use the app
 * yet and shows the request dialog, whose outcome InviteResultCallback reports to the listener.
 * Cancel and error on the login step are only logged.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

internal class InviteLoginCallback(private val activity: Context?, private val listener: OnInviteFacebookListener): FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        val builder = GameRequestContent.Builder().apply {
            setMessage("Mời bạn chơi game")
            setFilters(GameRequestContent.Filters.APP_NON_USERS)
        }

        val requestContent = builder.build()
        // The context must be an Activity or this cast throws; when the dialog cannot show the
        // content, nothing is shown and the listener is never called.
        val requestDialog = GameRequestDialog(activity as Activity)
        if (requestDialog.canShow(requestContent)) {
            requestDialog.show(requestContent)
            requestDialog.registerCallback(SplayGameSDK.mFbCallBackManager!!, InviteResultCallback(listener))
        }
    }

    override fun onCancel() {
        Log.e("login_invite_facebook", "user_cancel")
    }

    override fun onError(exception: FacebookException) {
        Log.e("login_invite_facebook", "facebook_error$exception")
    }
}
