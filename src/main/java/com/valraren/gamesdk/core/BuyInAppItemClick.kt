/*
 * Handles the buttons of the guest-account payment dialog, logging each choice to analytics and
 * sending the player to the guest registration screen on confirm.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class BuyInAppItemClick : DialogManager.CustomDialogOnClick {

    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_ok -> {
                AnalyticsHelper.sendEvent("guest_account_payment_dialog", "click", "ok")

                val login = Intent(SplayGameSDK.appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putString("fragment_name", "frag_guest_register")
                // With CLEAR_TOP, if an AuthenActivity is already in the task, the activities
                // above it are closed before it receives this intent.
                login.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                login.putExtras(bundle)
                SplayGameSDK.appContext!!.startActivity(login)
            }
            R.id.btn_guest_login -> {
                // This button only records the event and starts nothing.
                AnalyticsHelper.sendEvent("guest_account_payment_dialog", "click", "cancel")
            }
        }

    }
}
