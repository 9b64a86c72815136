/*
 * Runs the last step of a mobile password reset: it reads the user, the phone's last digits and
 * the one-time code from the fragment arguments, checks a new password against a form, and sends
 * all four values through nwHelper. The username check in the form reads userInfo, so
 * processArguments must have filled it first. A reset tap is debounced, validated and checked for
 * network before the request goes out. The success listener either shows a dialog that closes this
 * screen and reopens AuthenActivity, or toasts the server message. The close button ends the host
 * activity with RESULT_OK without resetting anything.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS3Fragment : BaseFragment(), View.OnClickListener {
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var btnResetPassword:Button? = null
    private var btnClose: ImageButton? = null
    private var form: Form? = null
    private var args: Bundle? = null
    /**
     * Filled only from arguments, and each is force-unwrapped when the reset request is sent, so a
     * missing key fails at that point.
     */
    private var otp: String? = null
    private var lastDigits: String? = null
    private var userInfo: SplayUserInfo? = null

    //region Overrided
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_3, container, false)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnResetPassword = mParent!!.findViewById(R.id.btn_reset_pw)
        btnResetPassword!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Fills userInfo, lastDigits and otp; both the form's username check and the reset request
        // depend on these values.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_3")
    }

    override fun initActions() {
        form = Form()

        // The password field gets four checks, added in this order: not empty, the pattern,
        // different from the username, and no white space; the confirm match is added to the form
        // after them.
        val passwordValid = AppCompatValidate(textInputLayoutPassword!!)
        passwordValid.addValidator(NotEmptyValidator(mContext))
        val regex =
            RegExpValidator(mContext, R.string.validator_password_length)
        // Requires at least one letter and one digit, and 6 to 32 characters drawn only from
        // letters, digits and the listed symbols; for example abc123 passes, abcdef fails for
        // having no digit, and a 33-character string fails on length.
        regex.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")

        passwordValid.addValidator(regex)
        // userInfo must be non-null here, so without the user argument this line throws.
        val notEqualUsername = NotEqualValidator(
                mContext,
                userInfo!!.userName,
                R.string.validator_username_different_from_pass
            )
        passwordValid.addValidator(notEqualUsername)
        val noSpacePassword = PasswordContainWhiteSpaceValidator(mContext)
        passwordValid.addValidator(noSpacePassword)

        val confirmValidate =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        form!!.addValidates(passwordValid)
        form!!.addValidates(confirmValidate)

        setTitle(getString(R.string.lbl_title_forgot_pass_s3))
    }
    //endregion

    //region Private methods
    private fun processArguments() {
        // Each key is read only if it is present, so an absent key leaves its field null.
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args!!.getParcelable("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Closing ends the whole host activity with RESULT_OK, not just this fragment.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            // Ignores taps within 1000 ms of the last accepted one: with mLastClickTime at 5000, a
            // tap at 5600 returns, while a tap at 6100 proceeds and becomes the new mark.
            R.id.btn_reset_pw -> if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            } else {
                mLastClickTime = SystemClock.elapsedRealtime()
                // Nothing is sent and no loading is shown unless the form validates.
                if (form!!.validate()) {
                    showLoading("",  true)

                    //Chua co mang
                    if (!Utils.isNetworkAvailable(activity))
                    {
                        // The loading shown just above must be hidden here, because this path
                        // returns before any listener could hide it.
                        hideLoading()
                        Toast.makeText(
                                mContext,
                                getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT
                        ).show()

                        return
                    }

                    // Each value is force-unwrapped, so a missing user name, otp or last digits
                    // throws here; the new password is trimmed of leading and trailing characters
                    // at or below the space code.
                    nwHelper.resetPassByMobile(
                            TAG, userInfo!!.userName!!, otp!!, lastDigits!!, editPassword!!.text.toString().trim { it <= ' ' },
                            onResetPassSuccess(), onError("api_reset_pass_mobile", mContext.getString(R.string.maintain_error_message))
                    )
                }
            }
        }
    }
    //endregion

    //region Event methods
    private fun onResetPassSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            // Hidden first, so the loading goes away whichever branch follows.
            hideLoading()
            try {
                // Success needs both conditions: optBoolean gives false for a missing status and
                // optInt gives 0 for a missing error_code, so a reply without status takes the
                // error branch.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                //success
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_reset_pass_mobile", "success", "success")
                    DialogManager.showPositiveDialog(mContext, getString(R.string.notice), getString(
                        R.string.update_password_successfully), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            try {
                                // Finishes the current host, then starts AuthenActivity; NEW_TASK
                                // with CLEAR_TOP clears any activities above an existing
                                // AuthenActivity in its task.
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()

                                val loginIntent = Intent(mContext, AuthenActivity::class.java)
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                                val bundle = Bundle()
                                // Hands the loginMethod list on to the login screen under this
                                // key.
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethod)
                                loginIntent.putExtras(bundle)
                                (mContext as Activity).startActivityForResult(loginIntent, Constants.RC_REQUEST_LOGIN)

                                dialog.dismiss()
                            } catch (ex: Exception) {
                            }

                        }
                    })
                } else { //server error

                    val strError = response.optString("message")
                    AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", Utils.standardizeLog(strError)!!)
                    Toast.makeText(
                            mContext,
                            strError,
                            Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (ex: Exception) {
                // Any exception while reading the reply or setting up the dialog or toast is only
                // printed and reported as a generic error event.
                AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", "error")
                ex.printStackTrace()
            }
        }
    }
    //endregion
}
