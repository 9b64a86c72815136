/*
 * Handles the locked-account dialog: cancel records the event and clears the stored preferences of
 * the given SDK, while call records the event and opens the phone dialer with a fixed number
 * filled in.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

class LockedAccountDialogClick(private val sdk: SplayGameSDK) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                sdk.preferenceHelper!!.clear()
            }
            R.id.btn_call -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                val pm = SplayGameSDK.appContext!!.packageManager
                // ACTION_DIAL only opens the dialer; the user still places the call, so no call
                // permission is needed.
                val dialIntent = Intent(Intent.ACTION_DIAL)
                dialIntent.data = Uri.parse("tel:5550100")
                // resolveActivity returns null when no app handles dialing, and then a toast is
                // shown instead of starting an activity.
                if (dialIntent.resolveActivity(pm) != null) {
                    SplayGameSDK.appContext!!.startActivity(dialIntent)
                } else {
                    Toast.makeText(SplayGameSDK.appContext, SplayGameSDK.appContext!!.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }
}
