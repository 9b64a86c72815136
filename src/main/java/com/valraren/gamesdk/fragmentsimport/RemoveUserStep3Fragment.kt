/*
 * Third step of removing a user by mobile number: it collects a six-digit one-time code and sends
 * it, with the stored access token and the last digits from the arguments, to a delete-user
 * request. On success it finishes the activity with RESULT_OK and logs the SDK user out. All
 * typing goes into one hidden field. The six visible boxes never keep focus; they only mirror that
 * field one character each through the text watcher, and a key listener handles deletion.
 * onCreateView must find every view before processArguments and initView run, because both write
 * to those views.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

/**
 * One instance serves as click, text-change, focus and key listener for all its own views, so each
 * callback branches on the view id or on the hidden field's length.
 */
class RemoveUserStep3Fragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Display-only boxes; each shows at most one character copied from editOTPHidden in
     * onTextChanged.
     */
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * The only field that receives real input; its text is the code submitted by btn_next and its
     * length drives both onTextChanged and onKey.
     */
    var editOTPHidden: TextInputEditText? = null
    private var tvNotice: TextView? = null
    var userInfo: SplayUserInfo? = null
    /**
     * Read from the arguments and force-unwrapped in deleteUserByMobile and checkLastDigitsMobile,
     * so it must be present before either request is made.
     */
    var lastDigits: String? = null
    private var btnSendSMS: Button? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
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

        // Must follow the findViewById calls because it writes to tvNotice and btnSendSMS.
        processArguments()
        initView()
        // initView has already attached the focus listener, so this focus is passed straight on to
        // the hidden field, which also opens the keyboard.
        editOTP1!!.requestFocus()

        // init button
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

    private fun initView() {
        // The watcher goes only on the hidden field; the boxes get just focus and key listeners.
        editOTPHidden!!.addTextChangedListener(this)
        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this
        // onKey acts only for edt_otp_full, so on the six boxes it returns false and leaves key
        // handling to the framework.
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

    private fun processArguments() {
        // With no arguments bundle nothing is read, and userInfo and lastDigits stay null.
        if (arguments != null) {
            val arg = requireArguments()
            if (arg.containsKey("com.valraren.gamesdk.user")) {
                userInfo = arg.getParcelable("com.valraren.gamesdk.user")
            }
            if (arg.containsKey("com.valraren.last.digits")) {
                lastDigits = arg.getString("com.valraren.last.digits")
            }
            // userInfo is dereferenced here without a check, so any bundle passed in must carry
            // the user entry.
            tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, userInfo!!.mobile)
            // The SMS button label is built from the user's name; clicking it hands the same name
            // to Utils.sendSMS.
            btnSendSMS!!.text = "MID OTP " + userInfo!!.userName + " gửi 8030 "
        }
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_remove_user_s3))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // Debounce: a tap less than 1000 ms after the last accepted tap is ignored. For
                // example, taps at 5000, 5600 and 6100 ms elapsed time give accepted, dropped,
                // accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // Only exactly six characters are submitted; any other length shows the
                // must_input_otp toast and sends nothing.
                if (editOTPHidden!!.text.toString().length == 6) {
                    //in case of Remove user by mobile step 3 => call function delete user
                    showLoading("", true)

                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.deleteUserByMobile(
                            TAG,
                            preferenceHelper!!.accessToken,
                            editOTPHidden!!.text.toString(),
                            lastDigits!!,
                            onDeleteUserByMobileSuccess(),
                            onError(
                                "api_register_account",
                                mContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        // showLoading ran before the network check, so the offline branch must
                        // hide the spinner itself.
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
                }
            }
            // Closes with RESULT_OK without deleting anything.
            R.id.btn_close -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            R.id.btn_back -> requireActivity().onBackPressed()
            R.id.btn_send_sms -> {
                Utils.sendSMS(requireActivity(), userInfo!!.userName)
            }
        }
    }

    /**
     * Builds the listener for a delete reply. Loading is hidden first so the spinner goes away on
     * every outcome, including the catch path.
     */
    private fun onDeleteUserByMobileSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()


            try {
                // optBoolean gives false when the key is missing, so a reply without status counts
                // as failure even if error_code is 0.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "success", "success")
                    AnalyticsHelper.logCustomEvent(mContext, "vtc_complete_delete_account")

                    DialogManager.showPositiveDialogRemoveUser(
                        mContext,
                        getString(R.string.notice),
                        response.optString("message"),
                        object : DialogManager.CustomDialogOnClick {
                            // Clicking the dialog sets the result and finishes the activity, then
                            // calls logout(true). Any exception from these steps is only logged.
                            override fun onClick(v: View) {
                                try {
                                    requireActivity().setResult(Activity.RESULT_OK)
                                    requireActivity().finish()
                                    SplayGameSDK.getInstance().logout(
                                        true
                                    )
                                } catch (e: Exception) {
                                    Log.e(
                                        TAG,
                                        "#onResetPassByEmailSuccess#Exception: " + e.message
                                    )
                                }
                            }
                        })
                } else {
                    val message = response.optString("message")

                    // If standardizeLog returns null, the force-unwrap throws and the outer catch
                    // records the generic error event instead, and no dialog is shown.
                    AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext.resources.getString(R.string.notice),
                        message,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_delete_user_by_mobile", "error", "error")
                e.printStackTrace()
            }
        }
    }


    /**
     * Both the before- and after-change hooks move the cursor to the end, so typing always appends
     * and onKey's trim of the last character matches what the user sees.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * Resets all six backgrounds, then uses the new length n to write the nth box with the last
     * character, clear later boxes and highlight box n+1. For "482", box 3 gets '2', boxes 4 to 6
     * are cleared and box 4 is highlighted. Lengths above six match no branch, so every box stays
     * unhighlighted.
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
            // Only the length-1 branch writes box 1, and each branch writes only one box, so the
            // mirror depends on the text growing one character at a time. Pasting "123" at once
            // sets only box 3.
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
            // At six characters no box is highlighted and the keyboard closes, so the user goes on
            // to confirm.
            hideSoftKeyboard(editOTP6)
        }
    }

    override fun afterTextChanged(s: Editable) {
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * Focusing any box sends focus back to the hidden field with the cursor at its end and opens
     * the keyboard, so a single box is never edited directly.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> {
                run {
                    if (hasFocus) {
                        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
                        setFocus(editOTPHidden)
                        showSoftKeyboard(editOTPHidden)
                    }
                }
            }
        }
    }

    private fun setDefaultPinBackground(editText: EditText?) {
        // A new drawable is loaded from resources on every call, so boxes never share one
        // background instance.
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null) return
        // On JELLY_BEAN and later the background property is set; older versions use
        // setBackgroundDrawable. A null view or drawable makes the call a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            view.setBackgroundDrawable(background)
        }
    }

    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the box's window token; this works because all boxes and the hidden field share one
        // window.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * Handles only a DEL key press on the hidden field. It clears the box at the current length
     * and trims one character; returning true consumes the key so the framework does not delete a
     * second character. For "4821", box 4 is cleared and the text becomes "482", which makes
     * onTextChanged rewrite box 3 and highlight box 4.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (v.id) {
                R.id.edt_otp_full -> {
                    run {
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            // This check stands apart from the else-if chain below, but each
                            // length matches one test only, so just one box is cleared per key
                            // press.
                            if (editOTPHidden!!.text!!.length == 6) editOTP6!!.setText("")
                            if (editOTPHidden!!.text!!.length == 5) editOTP5!!.setText("") else if (editOTPHidden!!.text!!.length == 4) editOTP4!!.setText(
                                ""
                            ) else if (editOTPHidden!!.text!!.length == 3) editOTP3!!.setText(
                                ""
                            ) else if (editOTPHidden!!.text!!.length == 2) editOTP2!!.setText(
                                ""
                            ) else if (editOTPHidden!!.text!!.length == 1) editOTP1!!.setText("")
                            // On an empty field nothing is trimmed, yet the key is still consumed.
                            if (editOTPHidden!!.length() > 0) editOTPHidden!!.setText(
                                editOTPHidden!!.text!!.subSequence(
                                    0,
                                    editOTPHidden!!.length() - 1
                                )
                            )
                            return true
                        }
                    }
                }
            }
        }
        // Key releases, other keys and other views fall through, so digits reach the hidden field
        // through normal text input.
        return false
    }

    /**
     * Asks the server to check the user's name against lastDigits. Its listeners call hideLoading
     * even though this method never shows loading.
     */
    private fun resendOTP() {
        if (Utils.isNetworkAvailable(activity)) {
            nwHelper.checkLastDigitsMobile(
                TAG,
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
     * Same success rule as the delete reply: status true and error_code 0. On failure only a toast
     * with the server message is shown, and the screen stays as it is.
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

                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }

    /**
     * Records the network failure's cause message when it exists and is not empty, otherwise a
     * fixed connection_error label. Every case ends with the maintain_error_message toast.
     */
    private fun onCheckLastDigitsError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent(
                    "api_check_last_digit",
                    "connection_error",
                    Utils.standardizeLog(
                        error.cause!!.message
                    )!!
                )
            } else {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
            }

            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT)
                .show()
        }
    }

    companion object {
        /**
         * Makes the view focusable in both normal and touch mode before requesting focus, since
         * requestFocus does nothing on a view that cannot take focus. It lives in the companion
         * object, so it needs no fragment instance.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) return
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
