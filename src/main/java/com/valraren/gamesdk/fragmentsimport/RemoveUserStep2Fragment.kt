/*
 * Runs the second step of removing a user account. It reads the user passed in the arguments and
 * shows a mobile choice, an email choice or both as radio buttons. Next then either checks the
 * typed last digits of the mobile number with the server or asks the server to delete the user by
 * email. A passed mobile check opens RemoveUserStep3Fragment with the user and the digits. A
 * passed email delete shows a dialog whose button finishes the activity with RESULT_OK. The views,
 * `userInfo` and `form` are set up first and then read by `onClick` and the response listeners.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Listens to its own Next and close buttons, so every click in this screen goes through `onClick`
 * and is split by view id.
 */
class RemoveUserStep2Fragment : BaseFragment(), View.OnClickListener {
    private var radioMobile: RadioButton? = null
    private var radioEmail: RadioButton? = null
    /**
     * The text is sent to the check request as typed, but it is trimmed before being passed on to
     * step 3.
     */
    var editLastDigits: TextInputEditText? = null
    private var form: Form? = null
    /**
     * Set only when the arguments carry the user key. The mobile request dereferences it with
     * `!!`, so it must be present before Next is tapped on the mobile path.
     */
    var userInfo: SplayUserInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        editLastDigits = mParent!!.findViewById(R.id.edt_last_digit)
        radioMobile = mParent!!.findViewById(R.id.radio_mobile)
        radioEmail = mParent!!.findViewById(R.id.radio_email)
        val btnNext: Button = mParent!!.findViewById(R.id.btn_next)
        val btnClose: ImageButton = mParent!!.findViewById(R.id.btn_close)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        // Runs after every view lookup above, because it changes the visibility, text and checked
        // state of those radio buttons and of the digits field.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password_1")
    }

    override fun initActions() {
        form = Form()
        // Needs `editLastDigits` to be bound already. `NotEmptyValidator` makes an empty field
        // fail `form.validate()` in `onClick`, which stops the mobile request.
        val lastDigitsValid = Validate(editLastDigits!!)
        lastDigitsValid.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(lastDigitsValid)
        setTitle(getString(R.string.lbl_title_remove_user_s2))
    }

    private fun processArguments() {
        val args: Bundle? = arguments
        if (args != null) {
            // This key is the same one put into step 3's arguments, so the user object passes
            // unchanged from step to step.
            if (args.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args.getParcelable("com.valraren.gamesdk.user")
                // An empty email hides the email choice and checks mobile. The mobile block runs
                // after it, so if both values are empty, both buttons are hidden and email is the
                // one checked last.
                if (TextUtils.isEmpty(userInfo!!.email)) {
                    radioEmail!!.visibility = View.GONE
                    radioMobile!!.isChecked = true
                } else {
                    radioEmail!!.text = getString(R.string.email) + " " + userInfo!!.email
                    radioEmail!!.visibility = View.VISIBLE
                }

                if(TextUtils.isEmpty(userInfo!!.mobile)) {
                    radioMobile!!.visibility = View.GONE
                    // The digits field belongs only to the mobile path, so it is hidden together
                    // with the mobile choice.
                    editLastDigits!!.visibility = View.GONE
                    radioEmail!!.isChecked = true
                } else {
                    radioMobile!!.text = getString(R.string.phone_hint) + ": " + userInfo!!.mobile
                    radioMobile!!.visibility = View.VISIBLE
                }
            }
        }

    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_next -> {
                // Ignores a second tap within 1000 ms. For example, with the last tap at 5000 ms
                // and this one at 5800 ms, 800 < 1000 returns early and `mLastClickTime` is not
                // updated.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // There is no return here. With neither button checked, the toast shows and both
                // branches below are skipped, so nothing is sent.
                if (!radioMobile!!.isChecked && !radioEmail!!.isChecked) {
                    Toast.makeText(mContext, getString(R.string.must_provide_info), Toast.LENGTH_SHORT).show()
                }
                if (radioMobile!!.isChecked) {
                    // A loading indicator shows only after validation passes. The offline branch
                    // hides it again, because no response listener will run.
                    if (form!!.validate()) {
                        showLoading("", true)
                        if (Utils.isNetworkAvailable(activity)) {
                            // The listeners are built fresh for each request. The error listener
                            // is tagged with the API name used for analytics.
                            nwHelper.checkLastDigitsMobile(
                                TAG,
                                userInfo!!.userName!!,
                                editLastDigits!!.text.toString(),
                                onCheckLastDigitsSuccess(),
                                onError(
                                    "api_check_last_digit",
                                    mContext.getString(R.string.maintain_error_message)
                                )
                            )
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                if (radioEmail!!.isChecked) {
                    // The email path sends the stored access token instead of any field from
                    // `userInfo`, and it does not need the digits form to validate.
                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.deleteUserByEmail(
                            TAG,
                            preferenceHelper!!.accessToken,
                            onDeleteUserByEmailSuccess(),
                            onError(
                                "api_reset_pass_email",
                                mContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        // Hides the loading indicator before parsing, so it clears whether the response passes or
        // fails.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status: Boolean = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                // Success needs both conditions. `optBoolean` gives false for a missing "status",
                // and `optInt` gives 0 for a missing "error_code". So `{"status":true}` passes,
                // while `{"status":true,"error_code":3}` shows the server message.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "success",
                        "success"
                    )
                    // go to step 3
                    val fragment = RemoveUserStep3Fragment()
                    val ft = activity!!.supportFragmentManager.beginTransaction()
                    val data = Bundle()
                    data.putString("message", response.optString("message"))
                    data.putParcelable("com.valraren.gamesdk.user", userInfo)
                    data.putString(
                        "com.valraren.last.digits",
                        editLastDigits!!.text.toString().trim { it <= ' ' })
                    fragment.arguments = data
                    ft.replace(R.id.container, fragment)
                    // Adding to the back stack lets Back return to this step with its choices
                    // kept.
                    ft.addToBackStack(null)
                    ft.commit()
                } else {
                    val errMsg: String = response.optString("message")
                    // Asserts a non-null result, so a null from `standardizeLog` lands in the
                    // catch below rather than sending the event.
                    val logData: String = Utils.standardizeLog(errMsg)!!
                    AnalyticsHelper.sendEvent(
                        "api_check_last_digit",
                        "error",
                        logData
                    )
                    Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception while parsing or navigating only sends a generic error event. No
                // toast is shown in that case.
                AnalyticsHelper.sendEvent(
                    "api_check_last_digit",
                    "error",
                    "error"
                )
                e.printStackTrace()
            }
        }
    }

    private fun onDeleteUserByEmailSuccess(): Response.Listener<JSONObject> {
        // The same `status`/`error_code` rule as the digits check decides success here.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status: Boolean = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_delete_user_by_email",
                        "success",
                        "success"
                    )
                    // The activity finishes only when the dialog button is pressed. The response
                    // alone leaves this screen open under the dialog.
                    DialogManager.showPositiveDialog(
                        mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        DialogInterface.OnClickListener { dialog, which ->
                            try {
                                activity!!.setResult(Activity.RESULT_OK)
                                activity!!.finish()
                            } catch (e: java.lang.Exception) {
                                // Catches a failure to finish, for example if the fragment is no
                                // longer attached when the button is tapped.
                                Log.e(TAG, "#onResetPassByEmailSuccess#Exception: " + e.message)
                            }
                        })

                } else {
                    val errMsg: String = response.optString("message")
                    val logData: String = Utils.standardizeLog(errMsg)!!
                    AnalyticsHelper.sendEvent(
                        "api_delete_user_by_email",
                        "error",
                        logData
                    )
                    Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: java.lang.Exception) {
                // Sends the analytics event only when the exception carries a non-empty message,
                // so a message-less exception is only printed.
                if (e.message != null && !TextUtils.isEmpty(e.message)) {
                    val logData: String = Utils.standardizeLog(e.message)!!
                    AnalyticsHelper.sendEvent(
                        "api_delete_user_by_email",
                        "error",
                        logData
                    )
                }
                e.printStackTrace()
            }
        }
    }

}
