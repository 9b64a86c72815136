/*
 * Runs the first step of password recovery. It reads a user parcel from the fragment arguments and
 * shows an email option, a mobile option, or both, depending on which contact fields are
 * non-empty. On Next, the mobile path validates the typed last digits and asks the server to check
 * them, then replaces this screen with the second step. The email path asks the server to send a
 * reset email, shows a notice dialog, and then restarts login. The form is built only in
 * initActions, and userInfo is set only in processArguments; onClick dereferences both with !!, so
 * both must have run before a Next click.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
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
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS1Fragment : BaseFragment(), View.OnClickListener {
    private var radioMobile: RadioButton? = null
    private var radioEmail: RadioButton? = null

    private var form: Form? = null

    /**
     * Holds the user's typed last digits of their mobile number. Only the mobile path validates
     * and sends it, which is why processArguments hides it when the user has no mobile.
     */
    var editLastDigits: TextInputEditText? = null

    /**
     * Filled only from the arguments under the user key; both request paths read its userName with
     * !!, so a fragment started without that key fails on Next.
     */
    var userInfo: SplayUserInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        editLastDigits = mParent!!.findViewById(R.id.edt_last_digit)
        radioMobile = mParent!!.findViewById(R.id.radio_mobile)
        radioEmail = mParent!!.findViewById(R.id.radio_email)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        // Must run after the views are looked up, because it sets their text, visibility and
        // checked state.
        processArguments()

        return mParent
    }

    /**
     * Init Variables
     */
    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_1");
    }

    /**
     * Init actions
     */
    override fun initActions() {
        // The form holds a single rule, that the last-digits field is not empty, so validate()
        // passes as soon as any character is typed.
        form = Form()
        val lastDigitsValid = Validate(editLastDigits!!)
        lastDigitsValid.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(lastDigitsValid)

        setTitle(getString(R.string.lbl_title_forgot_pass_s1))
    }

    /**
     * Process arguments
     */
    private fun processArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("com.valraren.gamesdk.user")) {

                userInfo = args.getParcelable("com.valraren.gamesdk.user")

                // The email block runs first and the mobile block second. If both fields are
                // empty, the email option is hidden and mobile checked, then mobile is hidden too
                // and email checked, leaving the hidden email option as the choice.
                if (TextUtils.isEmpty(userInfo!!.email)) {
                    radioEmail!!.visibility = View.GONE
                    radioMobile!!.isChecked = true
                } else {
                    radioEmail!!.text = "${getString(R.string.email)} ${userInfo!!.email}"
                    radioEmail!!.visibility = View.VISIBLE
                }

                // Without a mobile number there is nothing to match digits against, so the digits
                // input is hidden along with the option.
                if (TextUtils.isEmpty(userInfo!!.mobile)) {
                    radioMobile!!.visibility = View.GONE
                    editLastDigits!!.visibility = View.GONE
                    radioEmail!!.isChecked = true
                } else {
                    radioMobile!!.text = "${getString(R.string.phone_hint)}: ${userInfo!!.mobile}"
                    radioMobile!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }

            v.id == R.id.btn_next -> {
                /* Prevent click duplicate */
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // With neither option checked only this toast appears, because both request blocks
                // below test their own option and are skipped.
                if (!radioMobile!!.isChecked) {
                    if (!radioEmail!!.isChecked) {
                        Toast.makeText(mContext, getString(R.string.must_provide_info),
                                Toast.LENGTH_SHORT).show()
                    }
                }

                /* Mobile resetting password */
                if (radioMobile!!.isChecked) {
                    if (form!!.validate()) {
                        // The loader is shown before the network check, so the offline branch must
                        // hide it itself; otherwise the success listener hides it when the
                        // response arrives.
                        showLoading("", true)

                        if (Utils.isNetworkAvailable(activity)) {
                            /* Check the last digits of the user's mobile */
                            nwHelper.checkLastDigitsMobile(TAG, userInfo!!.userName!!,
                                    editLastDigits!!.text.toString().trim { it <= ' ' },
                                    onCheckLastDigitsSuccess(),
                                    onError("api_check_last_digit",
                                            mContext.getString(R.string.maintain_error_message)))
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                /* Reset password by email */
                if (radioEmail!!.isChecked) {
                    // The email path shows no loader before sending, although its success listener
                    // still calls hideLoading.
                    if (Utils.isNetworkAvailable(activity)) {
                        /* Request a password reset by email */
                        nwHelper.resetPassByEmail(TAG, userInfo!!.userName!!,
                                onResetPassByEmailSuccess(),
                                onError("api_reset_pass_email",
                                        mContext.getString(R.string.maintain_error_message)))
                    } else {
                        Toast.makeText(mContext, getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Get response of checking last digits mobile
     *
     * @return the listener to handle response
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        // Success requires status true and error_code 0. optBoolean gives false and optInt gives 0
        // for missing keys, so {"status":true} with no error_code counts as success, while
        // {"status":false,"error_code":0} is shown as an error toast.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")

                    // The second step receives the server message, the same user parcel and the
                    // digits re-read from the field at response time, trimmed of leading and
                    // trailing spaces and control characters.
                    val forgotPasswordFragment = ForgotPassS2Fragment()
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()

                    val data = Bundle()
                    data.putString("message", response.optString("message"))
                    data.putParcelable("com.valraren.gamesdk.user", userInfo)
                    data.putString("com.valraren.last.digits", editLastDigits!!.text.toString().trim { it <= ' ' })
                    forgotPasswordFragment.arguments = data

                    // The replace is added to the back stack, so Back from the second step returns
                    // to this screen with its views recreated.
                    fragmentTransaction.replace(R.id.container, forgotPasswordFragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else {
                    val message = response.optString("message")
                    // The server message is turned into an analytics label and the result is
                    // asserted non-null; if standardizeLog returns null, the exception is caught
                    // below and the toast is skipped.
                    val logData = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", logData)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception while handling the response sends a generic error event; no toast
                // is shown.
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }


    /**
     * Handle response of resetting password by email
     *
     * @return the listener to handle response
     */
    private fun onResetPassByEmailSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_reset_pass_email", "success", "success")

                    // The dialog's button does the follow-up work, so nothing leaves this screen
                    // until the user confirms the notice.
                    DialogManager.showPositiveDialog(mContext,
                            getString(R.string.notice),
                            response.optString("message"),
                            DialogInterface.OnClickListener { dialog, which ->
                                try {
                                    // The current activity is finished with RESULT_OK before the
                                    // login activity is started from it.
                                    activity!!.setResult(Activity.RESULT_OK)
                                    activity!!.finish()

                                    val intent = Intent(activity, AuthenActivity::class.java)
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing AuthenActivity
                                    // in the task if there is one, and NEW_TASK lets the start
                                    // proceed as a new task where needed.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP)

                                    val bundle = Bundle()
                                    // The login-methods list is forwarded under this key so the
                                    // login screen receives it again.
                                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethod)
                                    intent.putExtras(bundle)

                                    activity!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                                } catch (e: Exception) {
                                    Log.e(TAG, "#onResetPassByEmailSuccess#Exception: " + e.message)
                                }
                            })
                } else {
                    val message = response.optString("message")
                    val logData = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_reset_pass_email", "error", logData)

                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // e is a non-null type, so this block always runs; the error event is sent only
                // when the exception carries a non-empty message.
                e?.let { ex ->
                    if (!TextUtils.isEmpty(ex.message)) {
                        val logData = Utils.standardizeLog(ex.message)!!
                        AnalyticsHelper.sendEvent("api_reset_pass_email", "error", logData)
                    }
                }
                e.printStackTrace()
            }
        }
    }
}
