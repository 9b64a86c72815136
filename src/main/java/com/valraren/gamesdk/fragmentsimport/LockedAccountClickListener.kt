/*
 * Handles the buttons of the locked-account dialog shown when the server refuses a password or
 * guest login. Cancel records the click and clears the fragment's stored preferences. The call
 * button records the click and opens the dialer with a fixed tel: URI, or shows a toast when no
 * dialer app exists.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class LockedAccountClickListener(private val fragment: LoginFragment) :
    DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel -> {
                AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                // preferenceHelper is force-unwrapped, so the fragment must still hold it when the
                // dialog is tapped; a click on any other view id does nothing.
                fragment.preferenceHelper!!.clear()
            }
            R.id.btn_call -> {
                AnalyticsHelper.sendEvent(
                    "locked_account_dialog",
                    "click",
                    "call_cskh"
                )
                val pm: PackageManager =
                    fragment.mContext.getPackageManager()
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:5550100")
                // resolveActivity returns null when no installed app handles ACTION_DIAL, and
                // startActivity would then throw ActivityNotFoundException, so the check comes
                // first.
                if (intent.resolveActivity(pm) != null) {
                    fragment.mContext.startActivity(intent)
                } else {
                    Toast.makeText(
                        fragment.mContext,
                        fragment.mContext.getString(R.string.dial_app_not_install),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
