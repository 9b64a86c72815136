/*
 * Runs the second step of a password reset: the user enters a six-character code, the server
 * checks it, and on success the flow moves on to ForgotPassS3Fragment. Six visible boxes only
 * display the code. The real input is held in one hidden field, and focus on any box is sent to
 * that field. The hidden field's text watcher copies each character into its box, and its key
 * listener handles deletion. The user info and last digits come in as arguments, go out with the
 * check request, and are passed on with the code.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS2Fragment : BaseFragment(), OnClickListener, TextWatcher, OnFocusChangeListener, OnKeyListener {

    /**
     * The six boxes only display characters; their text is written from onTextChanged and onKey,
     * never typed into directly.
     */
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null

    /**
     * Holds the full code as typed. Its length decides which box shows the focused background and
     * what is sent to the server.
     */
    var editOTPHidden: TextInputEditText? = null
    private var tvNotice: TextView? = null

    var userInfo: SplayUserInfo? = null
    /**
     * Read from the arguments, sent with the code check and passed unchanged to the next step.
     */
    var lastDigits: String? = null

    private var btnSendSMS: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views must be looked up before processArguments and initView run, because both write
        // to them straight away.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)


        editOTP1 = mParent!!.findViewById(R.id.edt_otp1)
        editOTP2 = mParent!!.findViewById(R.id.edt_otp2)
        editOTP3 = mParent!!.findViewById(R.id.edt_otp3)
        editOTP4 = mParent!!.findViewById(R.id.edt_otp4)
        editOTP5 = mParent!!.findViewById(R.id.edt_otp5)
        editOTP6 = mParent!!.findViewById(R.id.edt_otp6)
        editOTPHidden = mParent!!.findViewById(R.id.edt_otp_full)
        tvNotice = mParent!!.findViewById(R.id.tv_confirm_notice_start)
        btnSendSMS = mParent!!.findViewById(R.id.btn_send_sms)

        processArguments()
        initView()
        // Focusing the first box goes through onFocusChange, which moves focus to the hidden field
        // and opens the keyboard, so the screen starts ready for input.
        editOTP1!!.requestFocus()

        val btnConfirm = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnBack = mParent!!.findViewById<Button>(R.id.btn_back)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)

        btnConfirm.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)

        return mParent
    }


    override fun onPause() {
        super.onPause()
    }

    /**
     * Only the hidden field gets the text watcher. The boxes get the focus listener so any tap
     * lands in the hidden field.
     */
    private fun initView() {
        editOTPHidden!!.addTextChangedListener(this)
        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this

        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        editOTPHidden!!.setOnKeyListener(this)
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_2")
    }

    /**
     * If an arguments bundle exists, the user entry must be in it, because userInfo is
     * dereferenced for the notice and button text whether or not the key was found.
     */
    private fun processArguments() {
        if (arguments != null) {
            val arg = arguments
            if (arg!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = arg.getParcelable("com.valraren.gamesdk.user")
            }
            if (arg.containsKey("com.valraren.last.digits")) {
                lastDigits = arg.getString("com.valraren.last.digits")
            }

            tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, userInfo!!.mobile)
            btnSendSMS!!.text = StringBuilder().append("MID OTP ").append(userInfo!!.userName).append(" g\u1eedi 8030 ").toString()
        }
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_forgot_pass_s2))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Taps on confirm less than 1000 ms after the last accepted tap are ignored, so one
            // code is not sent twice.
            R.id.btn_next -> if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            } else {
                mLastClickTime = SystemClock.elapsedRealtime()
                // Only a code of exactly 6 characters is sent; 5 or 7 characters shows a toast and
                // stops here.
                if (editOTPHidden!!.text.toString().length != 6) {
                    Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
                    return
                }

                // The loader is shown before the network check, so the offline branch has to hide
                // it again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.checkOTPInResetPass(TAG,
                            userInfo!!.userName!!, editOTPHidden!!.text.toString(),
                            lastDigits!!,
                            onCheckOTPSuccess(),
                            onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_close -> {
                // Closing finishes the whole activity with RESULT_OK instead of returning to the
                // previous step.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_back -> activity!!.onBackPressed()
            R.id.btn_send_sms -> Utils.sendSMS(activity!!, userInfo!!.userName)
        }
    }

    /**
     * The server reply counts as success only when status is true and error_code is 0. A missing
     * status reads as false through optBoolean, so it takes the error branch.
     */
    private fun onCheckOTPSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_verify_otp", "success", "success")
                    // The next step receives the server message, the user, the last digits and the
                    // code just verified.
                    val forgotPassFragment: Fragment = ForgotPassS3Fragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val data = Bundle()
                    data.putString("message", response.optString("message"))
                    data.putParcelable("com.valraren.gamesdk.user", userInfo)
                    data.putString("com.valraren.last.digits", lastDigits)
                    data.putString("com.valraren.otp", editOTPHidden!!.text.toString())

                    forgotPassFragment.arguments = data
                    transaction.replace(R.id.container, forgotPassFragment)
                    // The transaction is added to the back stack, so going back returns to this
                    // code entry screen.
                    transaction.addToBackStack(null)
                    transaction.commit()

                } else {
                    val message = response.optString("message")
                    // The server message is passed through Utils.standardizeLog for the analytics
                    // label, but the dialog shows the raw message.
                    val log = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_verify_otp", "error", log)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.notice), message,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_verify_otp", "error", "error")
                e.printStackTrace()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // The caret is kept at the end of the hidden field before and after each change, so new
        // characters are appended and deletion works from the last one.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * All boxes are reset to the normal background, then the box after the last entered character
     * is highlighted. Only the newest character is written; the boxes after it are cleared.
     * Example: text "123" writes "3" into the third box, clears boxes 4–6 and highlights box 4. A
     * length above 6 matches no branch, so only the backgrounds are reset.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)
        if (s.length == 0) {
            setFocusedPinBackground(editOTP1)
            editOTP1!!.setText("")
        } else if (s.length == 1) {
            setFocusedPinBackground(editOTP2)
            editOTP1!!.setText(s[0].toString())
            editOTP2!!.setText("")
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 2) {
            setFocusedPinBackground(editOTP3)
            editOTP2!!.setText(s[1].toString())
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 3) {
            setFocusedPinBackground(editOTP4)
            editOTP3!!.setText(s[2].toString())
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 4) {
            setFocusedPinBackground(editOTP5)
            editOTP4!!.setText(s[3].toString())
            editOTP5!!.setText("")
            editOTP6!!.setText("")
        } else if (s.length == 5) {
            setFocusedPinBackground(editOTP6)
            editOTP5!!.setText(s[4].toString())
            editOTP6!!.setText("")
        } else if (s.length == 6) {
            setDefaultPinBackground(editOTP6)
            editOTP6!!.setText(s[5].toString())
            hideSoftKeyboard(editOTP6)
        }
    }

    override fun afterTextChanged(s: Editable) {
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * Any box gaining focus hands focus to the hidden field with the caret at its end, so typing
     * always continues the full code.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> if (hasFocus) {
                editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
                setFocus(editOTPHidden)
                showSoftKeyboard(editOTPHidden)
            }
        }
    }

    private fun setDefaultPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * API 16 and later use the background property; older versions fall back to
     * setBackgroundDrawable.
     */
    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null)
            return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            view.setBackgroundDrawable(background)
        }
    }

    /**
     * The keyboard is closed using the window token of the given view, so the view must be
     * attached for the call to act.
     */
    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null)
            return

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null)
            return

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * Only a delete key-down on the hidden field is handled here. Returning true consumes it, so
     * the field's own deletion does not also run.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (v.id) {
                R.id.edt_otp_full -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // The box at the current length is cleared, and then one character is cut from
                    // the hidden field. Example: "1234" clears box 4. The new text "123" then goes
                    // through onTextChanged, which rewrites box 3 and highlights box 4.
                    if (editOTPHidden!!.text!!.length == 6) {
                        editOTP6!!.setText("")
                    }
                    if (editOTPHidden!!.text!!.length == 5) {
                        editOTP5!!.setText("")
                    } else if (editOTPHidden!!.text!!.length == 4) {
                        editOTP4!!.setText("")
                    } else if (editOTPHidden!!.text!!.length == 3) {
                        editOTP3!!.setText("")
                    } else if (editOTPHidden!!.text!!.length == 2) {
                        editOTP2!!.setText("")
                    } else if (editOTPHidden!!.text!!.length == 1) {
                        editOTP1!!.setText("")
                    }

                    // An empty field is left alone, so delete on an empty code only consumes the
                    // key.
                    if (editOTPHidden!!.length() > 0) {
                        editOTPHidden!!.setText(editOTPHidden!!.text!!.subSequence(0, editOTPHidden!!.length() - 1))
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun resendOTP() {
        if (Utils.isNetworkAvailable(activity)) {
            nwHelper.checkLastDigitsMobile(TAG,
                    userInfo!!.userName!!,
                    lastDigits!!,
                    onCheckLastDigitsSuccess(),
                    onCheckLastDigitsError()
            )
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success again means status true with error_code 0. Otherwise the server message is shown as
     * a toast and logged through standardizeLog.
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                } else {
                    val message = response.optString("message")
                    val log = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", log)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }

    /**
     * The analytics label uses the cause's message when there is one; otherwise it is a fixed
     * connection_error. The user always sees the maintenance message.
     */
    private fun onCheckLastDigitsError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null) {
                if (!TextUtils.isEmpty(error.cause!!.message)) {
                    val log = Utils.standardizeLog(error.cause!!.message)!!
                    AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", log)
                } else {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Focusability is switched on in both modes before requesting focus, so the request can
         * take effect even if the view was not focusable.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null)
                return
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
