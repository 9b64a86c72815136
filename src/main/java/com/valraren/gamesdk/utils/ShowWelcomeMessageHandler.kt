/*
 * Handles the OneSignal external-user-id result. On success it starts the login tag task and then
 * decides whether to fetch the user's info again. The decision uses a per-user timestamp and
 * per-user email and phone flags, all read from SharedPrefHelper under keys built from the user id
 * plus a constant suffix. On failure it only logs.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log
import com.onesignal.OneSignal.ExternalIdError
import com.onesignal.OneSignal.OSExternalUserIdUpdateCompletionHandler
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import org.json.JSONObject

class ShowWelcomeMessageHandler(private val context: Context) : OSExternalUserIdUpdateCompletionHandler {
    override fun onSuccess(results: JSONObject?) {
        Log.i(Utils.TAG, "setExternalUserId - onSuccess")
        RequestAccessTokenTask(context).execute()
        // A value of 0 means no time has been stored for this user, which sends control to the
        // else branch that always fetches the info.
        val time_userID = SharedPrefHelper.readLong(context, SplayPrefHelper.getInstance(context)!!.userId + Constants.KEY_TIME, 0)

        if (time_userID != 0L) {
            val key_user_email = SplayPrefHelper.getInstance(context)!!.userId + Constants.KEY_EMAIL
            val key_user_phone = SplayPrefHelper.getInstance(context)!!.userId + Constants.KEY_PHONE
            val hasEmail = SharedPrefHelper.readBoolean(context, key_user_email, false)
            val hasPhone = SharedPrefHelper.readBoolean(context, key_user_phone, false)
            // The fetch is skipped only when both flags are stored as true. Missing flags count as
            // false.
            if (hasEmail && hasPhone) {
                Log.i(Utils.TAG, "user have email and phone number")
            } else {
                // The local time is divided by 1000 and compared directly with the stored time and
                // ONE_DAY, so all three must be in the same unit.
                val time_current = Utils.getLocalTime() / 1000
                // The comparison is strict, so a gap exactly equal to ONE_DAY still takes the
                // "less than one day" branch.
                if (time_current - time_userID > Constants.ONE_DAY) {
                    // retrieve info
                    SplayNetworkHelper.getInstance()!!.getUserInfo(Utils.TAG, SplayPrefHelper.getInstance(context)!!.accessToken, Utils.onCheckInfoSuccess(context), Utils.onGetInfoError())
                } else {
                    Log.i(Utils.TAG, "time less than one day")
                }
            }
        } else {
            // retrieve info
            SplayNetworkHelper.getInstance()!!.getUserInfo(Utils.TAG, SplayPrefHelper.getInstance(context)!!.accessToken, Utils.onCheckInfoSuccess(context), Utils.onGetInfoError())
        }

    }

    /**
     * No retry is made, so neither the tag task nor the info fetch runs when setting the id fails.
     */
    override fun onFailure(error: ExternalIdError?) {
        Log.i(Utils.TAG, "setExternalUserId - onFailure")
    }

}
