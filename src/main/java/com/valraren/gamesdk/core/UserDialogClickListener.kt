/*
 * Handles clicks on the account-update dialog and hands the signed-in session to the game. Both
 * recognised buttons log an analytics event and send a local login-success broadcast carrying the
 * session as a parcelable extra. The OK button first opens an account page in a browser and
 * afterwards shows a welcome message. Clicks on any other view do nothing, and
 * SplayGameSDK.appContext must be set before a click because each branch dereferences it with !!.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class UserDialogClickListener(user: SplaySession) : DialogManager.CustomDialogOnClick {
    internal val user: SplaySession = user

    override fun onClick(v: View) {

        if (v.id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")

            try {
                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://account-portal.example"))
                // The login broadcast and welcome message follow even if no activity can handle
                // the URL.
                SplayGameSDK.appContext!!.startActivity(myIntent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

            // Receivers listen for this action and read the session under the extra key below. The
            // guest branch sends an identical intent.
            val broadcast = Intent("com.splay.login.success")
            val b = Bundle()
            b.putParcelable("com.valraren.gamesdk.user", user)
            broadcast.putExtras(b)
            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcast)
            // show notify
            Utils.showWelcomeMessage(SplayGameSDK.appContext,user.userName)
        } else if (v.id == R.id.btn_guest_login) {
            // This branch skips the browser and the welcome message and only forwards the session.
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")

            // to go ingame
            val broadcast = Intent("com.splay.login.success")
            val b = Bundle()
            b.putParcelable("com.valraren.gamesdk.user", user)
            broadcast.putExtras(b)

            LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcast)
        }
    }
}
