/*
 * Shows the signed-in account's id, name, mobile and email from stored preferences and runs the
 * first step of removing that account. Pressing finish asks the server for the user's info. An
 * account with neither mobile nor email is then deleted straight away, while one with either is
 * handed to RemoveUserStep2Fragment along with the parsed SplayUserInfo. A successful deletion
 * shows a dialog whose button sets RESULT_OK, finishes the host activity and logs out of the SDK.
 * Both server replies count as success only when "status" is true and "error_code" is 0; other
 * replies end in toasts and analytics events.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class RemoveUserStep1Fragment : BaseFragment(), OnClickListener {

    private var btnFinish: Button? = null
    private var btnBack: Button? = null
    private var btnClose: ImageButton? = null

    private var tvUserId: TextView? = null
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null

    private var args: Bundle? = null
    private var username: String? = null
    private var userid: String? = null

    /**
     * Sends the screen-view event for this screen, casting mContext to Activity for the analytics
     * call.
     */
    override fun initVariables() {
        AnalyticsHelper.sendScreenView(
            mContext as Activity?,
            "guest_account_info"
        )
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout is kept in mParent because every view lookup below reads from it and
        // it is also the returned view.
        mParent = inflater.inflate(R.layout.fragment_remove_user_s1, container, false)
        processArguments()

        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)

        tvUserId!!.text = preferenceHelper!!.userId
        tvUsername!!.text = preferenceHelper!!.userName
        // TextUtils.isEmpty is true for both null and "", so a missing mobile shows the not-set
        // label instead of blank text.
        if (TextUtils.isEmpty(preferenceHelper!!.mobile)) {
            tvMobile!!.text = getText(R.string.field_not_set)
        } else {
            tvMobile!!.text = preferenceHelper!!.mobile
        }
        if (TextUtils.isEmpty(preferenceHelper!!.email)) {
            tvEmail!!.text = getText(R.string.field_not_set)

        } else {
            tvEmail!!.text = preferenceHelper!!.email
        }
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnBack = mParent!!.findViewById(R.id.btn_return)

        // All three buttons share this fragment's onClick, which picks the action by view id.
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        btnBack!!.setOnClickListener(this)

        return mParent
    }

    private fun processArguments() {}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Close reports RESULT_OK to whoever started the activity and then ends it, the
                // same result the deletion dialog sets later.
                this.requireActivity().setResult(Activity.RESULT_OK)
                this.requireActivity().finish()
            }
            R.id.btn_return -> {
                // Return goes through the activity's own back handling, which pops this fragment
                // if it sits on a back stack.
                this.requireActivity().onBackPressed()
            }
            R.id.btn_finish -> {
                // Without a network nothing is sent and only a toast appears. The stored userName
                // is asserted non-null, so a missing name throws here.
                if (Utils.isNetworkAvailable(activity)) {
                    val userName = preferenceHelper!!.userName!!
                    // The reply goes to onCheckInfoSuccess, while failures go to onError tagged
                    // "api_user_info" with the maintenance message.
                    nwHelper.checkUserInfo(
                        TAG,
                        userName,
                        onCheckInfoSuccess(),
                        onError(
                            "api_user_info",
                            mContext.getString(R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                        mContext, getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Builds the listener for the user-info reply, which decides between immediate deletion and
     * moving on to step 2.
     */
    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {

        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                // optBoolean defaults to false and optInt to 0 when a key is absent. So
                // {"status":true} passes, {"status":true,"error_code":5} fails, and a reply with
                // no "status" always fails.
                val isSuccess = response.optBoolean("status")
                val errCode = response.optInt("error_code")
                if (isSuccess && errCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "success",
                        "success"
                    )
                    // A null deserialize result throws at the assertion, and the catch below turns
                    // that into a generic analytics error.
                    val userInfo = SplayUserInfo.deserialize(response)!!
                    // If the returned userName is empty, nothing further happens and no message is
                    // shown.
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.userName)) {
                        // An account without mobile or email is deleted right away; otherwise continue to step 2
                        if (TextUtils.isEmpty(userInfo.mobile) && TextUtils.isEmpty(userInfo.email)) {
                            if (Utils.isNetworkAvailable(activity)) {
                                // Deletion is authorised with the stored access token rather than
                                // the username used for the lookup.
                                val accessToken = preferenceHelper!!.accessToken
                                nwHelper.deleteUser(
                                    TAG,
                                    accessToken,
                                    onDeleteUserSuccess(),
                                    onError(
                                        "api_delete_user",
                                        mContext.getString(R.string.maintain_error_message)
                                    )
                                )
                            } else {
                                hideLoading()
                                Toast.makeText(
                                    mContext, getString(R.string.network_error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // Step 2 gets the server's user info, not the values read from
                            // preferences, so it sees the mobile and email the server reported.
                            val removeUserStep2Fragment: Fragment = RemoveUserStep2Fragment()
                            val ft =
                                requireFragmentManager().beginTransaction()
                            ft.replace(R.id.container, removeUserStep2Fragment, "forgot_pw_local")
                            // Adding to the back stack lets the return button in step 2 come back
                            // to this screen.
                            ft.addToBackStack(null)
                            val args = Bundle()
                            // The user info travels as a Parcelable under the key
                            // "com.valraren.gamesdk.user".
                            args.putParcelable(
                                "com.valraren.gamesdk.user",
                                userInfo
                            )
                            removeUserStep2Fragment.arguments = args
                            ft.commit()
                        }
                    }
                } else {

                    // Every non-success reply, whatever its error code, is reported as a missing
                    // account.
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "error",
                        "Không tồn tại user"
                    )

                    Toast.makeText(
                        mContext,
                        mContext.getString(R.string.account_not_exist),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Exceptions from parsing or navigation are only logged and sent as analytics, and
                // the user sees no message.
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "error",
                    "error"
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the listener for the delete reply. It uses the same status and error_code test as the
     * lookup.
     */
    private fun onDeleteUserSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val isSuccess = response.optBoolean("status")
                val errCode = response.optInt("error_code")

                if (isSuccess && errCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_delete_user",
                        "success",
                        "success"
                    )
                    AnalyticsHelper.logCustomEvent(
                        mContext,
                        "vtc_complete_delete_account"
                    )

                    // The dialog text is the server's "message" field, shown as sent.
                    DialogManager.showPositiveDialogRemoveUser(mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        object : DialogManager.CustomDialogOnClick {
                            override fun onClick(v: View) {
                                try {
                                    // The result is set before finish so the caller receives
                                    // RESULT_OK. Logout runs after the activity is told to finish.
                                    this@RemoveUserStep1Fragment.requireActivity().setResult(Activity.RESULT_OK)
                                    this@RemoveUserStep1Fragment.requireActivity().finish()
                                    SplayGameSDK.getInstance().logout(true)
                                } catch (e: Exception) {
                                    // Failures inside the dialog button, such as the fragment no
                                    // longer being attached, are only logged.
                                    Log.e(
                                        TAG,
                                        "#onResetPassByEmailSuccess#Exception: " + e.message
                                    )
                                }
                            }
                        })
                } else {
                    val message = response.optString("message")
                    // The analytics event gets the message after Utils.standardizeLog, while the
                    // toast shows the raw server message.
                    val cutMsg = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent(
                        "api_delete_user",
                        "error",
                        cutMsg
                    )
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // An event is sent only when the exception carries a non-empty message. The stack
                // trace is printed in every case.
                if (!TextUtils.isEmpty(e.message)) {
                    val cutMsg = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_delete_user",
                        "error",
                        cutMsg
                    )
                }
                e.printStackTrace()
            }
        }
    }
}
