/*
 * Handles the guest-account dialog shown for a session. Both buttons record the choice, broadcast
 * the session locally as a successful login and show a welcome message with its user name; OK
 * first opens AuthenActivity with the profile-update flag set. Receivers of the login broadcast
 * therefore get the session whichever button is pressed.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class SessionDialogClick(private val session: SplaySession) : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent("guest_account_dialog", "click", "ok")
                val login = Intent(SplayGameSDK.appContext!!, AuthenActivity::class.java)
                val bundle = Bundle()
                // The bundle carries only the profile-update flag; the session itself reaches
                // receivers through the broadcast below.
                bundle.putBoolean(Constants.SPLAY_PROFILE_UPDATE, true)
                login.putExtras(bundle)
                SplayGameSDK.appContext!!.startActivity(login)

                // Receivers match on this action and read the session under the
                // "com.valraren.gamesdk.user" key. Both branches must keep the two strings
                // identical.
                val broadcast = Intent("com.splay.login.success")
                val b = Bundle()
                b.putParcelable("com.valraren.gamesdk.user", session)
                broadcast.putExtras(b)
                // LocalBroadcastManager delivers only to receivers registered within this app's
                // process, never to other apps.
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcast)

                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
            R.id.btn_guest_login -> {
                // Cancel skips the profile screen but still completes the login for the session.
                AnalyticsHelper.sendEvent("guest_account_dialog", "click", "cancel")
                val broadcast = Intent("com.splay.login.success")
                val b = Bundle()
                b.putParcelable("com.valraren.gamesdk.user", session)
                broadcast.putExtras(b)
                LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(broadcast)

                Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
            }
        }
    }
}
