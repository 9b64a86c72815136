/*
 * Shows a six-box entry screen for a one-time code that confirms a mobile account, then submits
 * that code with the user name and password passed in as arguments. One hidden field
 * (edt_otp_full) holds the text the user really types. Its text watcher copies each character into
 * the six visible boxes and moves the focused background. Focus on any visible box is sent back to
 * the hidden field, and backspace there is handled in onKey, which trims one character so the
 * watcher redraws the boxes. With no country-code argument, a mobile registration request is sent
 * at startup; on a confirmed code the session is saved, broadcast locally and the activity
 * finishes.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Html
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is itself the listener for clicks, text changes, focus and keys, so each callback
 * tells its sources apart by view id.
 */
class ConfirmMobileFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * The six boxes only display characters; initView points their focus and key events back at
     * the hidden field.
     */
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * Holds the whole typed code; its length, from 0 to 6, decides which box is filled and which
     * gets the focused background.
     */
    private var editOTPHidden: TextInputEditText? = null
    private var tvNoticeStart: TextView? = null
    private var tvNoticeEnd: TextView? = null
    private var btnSendSMS: Button? = null

    /**
     * Read from arguments; the register and confirm calls use them with !!, so a missing value
     * throws at that call.
     */
    private var userName: String? = null
    private var password: String? = null
    /**
     * Stays null unless the cpp argument is present; in that case processArguments skips the
     * registration request.
     */
    private var countryCode: String? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Every view must be looked up before processArguments runs, because it writes to
        // tvNoticeStart, tvNoticeEnd and btnSendSMS.
        val root = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
        editOTP1 = root.findViewById(R.id.edt_otp1)
        editOTP2 = root.findViewById(R.id.edt_otp2)
        editOTP3 = root.findViewById(R.id.edt_otp3)
        editOTP4 = root.findViewById(R.id.edt_otp4)
        editOTP5 = root.findViewById(R.id.edt_otp5)
        editOTP6 = root.findViewById(R.id.edt_otp6)

        editOTPHidden = root.findViewById(R.id.edt_otp_full)

        tvNoticeStart = root.findViewById(R.id.tv_confirm_notice_start)
        tvNoticeEnd = root.findViewById(R.id.tv_confirm_notice_end)

        btnSendSMS = root.findViewById(R.id.btn_send_sms)

        processArguments()
        initView()

        // Listeners are already attached by initView, so this focus change goes through
        // onFocusChange, which moves focus to the hidden field and opens the keyboard.
        editOTP1!!.requestFocus()

        val btnConfirm = root.findViewById<Button>(R.id.btn_confirm)
        val btnClose = root.findViewById<ImageButton>(R.id.btn_close)

        btnConfirm.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)

        return root
    }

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

    /**
     * Sends the screen-view event and sets the title; mContext is cast to Activity for the
     * analytics call.
     */
    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "confirm_mobile")
        setTitle(mContext.getString(R.string.confirmation))
    }

    private fun processArguments() {
        // Without arguments the notice texts and SMS label are left unset and no registration
        // request is made.
        if (arguments == null) return

        val arg = arguments
        if (arg!!.containsKey("com.valraren.gamesdk.user_name")) this.userName = arg.getString("com.valraren.gamesdk.user_name")
        if (arg.containsKey("com.valraren.gamesdk.user_pw")) this.password = arg.getString("com.valraren.gamesdk.user_pw")

        // The user name is wrapped in bold tags inside the string resource, and Html.fromHtml
        // renders them.
        val noticeStart = mContext.getString(R.string.send_sms_confirm_otp_start, "<b>$userName</b>")
        tvNoticeStart!!.text = Html.fromHtml(noticeStart)

        // The label is built by string template, so a null userName appears as the text "null".
        btnSendSMS!!.text = "MID OTP $userName g\u1eedi 8030 "

        val noticeEnd = mContext.getString(R.string.send_sms_confirm_otp_end)
        tvNoticeEnd!!.text = noticeEnd

        // The outcome of registerByMobile reaches onRegisterSuccess or the shared onError handler
        // under the api_register_mobile event name.
        if (arg.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
            countryCode = arg.getString("com.valraren.gamesdk.user_phone.cpp")
        } else {
            nwHelper.registerByMobile(TAG, userName!!, password!!, onRegisterSuccess(), onError("api_register_mobile", ""))
        }
    }

    override fun initActions() {
        setTitle(mContext.getString(R.string.confirmation))
    }

    override fun onClick(v: View) {
        try {
            when (v.id) {
                // Ignores taps that come less than 1000 ms after the last accepted one, e.g. last
                // accepted at 5000 ms, tap at 5600 ms: 600 < 1000, so nothing happens.
                R.id.btn_confirm -> if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime()

                    // Only a code of exactly six characters is sent; shorter input shows the
                    // must_input_otp toast.
                    if (editOTPHidden!!.text.toString().length == 6) {
                        // The loader is shown before the network check, so the offline branch has
                        // to hide it again.
                        showLoading("", true)
                        if (Utils.isNetworkAvailable(activity)) {
                            // The country code is null when no cpp argument came (login -49). Any
                            // exception in this block is only logged by the catch below.
                            nwHelper.activeMobileRegister(TAG, userName!!, password!!, countryCode, editOTPHidden!!.text.toString(), onLoginSuccess(), onError("api_confirm_mobile", mContext.getString(R.string.maintain_error_message)))
                        } else {
                            //Hide dialog
                            hideLoading()
                            Toast.makeText(mContext, mContext.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.btn_close -> {
                    // Closing also reports RESULT_OK to the calling activity.
                    activity!!.setResult(Activity.RESULT_OK)
                    activity!!.finish()
                }
                R.id.btn_send_sms -> {
                    Log.i(TAG, "send sms called")
                    Utils.sendSMS(activity!!, userName)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "onClick - Exception = " + e.message)
        }

    }

    /**
     * Builds the Volley listener for the confirm call; every path hides the loader before it reads
     * the response.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()

            try {
                // getBoolean and getInt throw JSONException when a key is missing, which the catch
                // below logs; optInt gives 0 when first_login is absent.
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")

//                Logout Facebook
                LoginManager.getInstance().logOut()

                // Success needs both status true and error_code 0; any other pair shows the server
                // message in a dialog.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_confirm_mobile", "success", "success")
                    val session = SplaySession.deserialize(response)

                    // When deserialize returns null, no session is stored, nothing is broadcast
                    // and the screen stays open.
                    if (session != null) {
                        preferenceHelper!!.setSession(session)

                        // first_login 0 counts as a returning login; any other value logs a
                        // completed registration with that value and sets user properties.
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("splay_mobile")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent("splay_mobile", firstLogin)
                            AnalyticsHelper.setUserProperties("splay_mobile", session.userId)
                        }

                        //Send local broadcast
                        val broadcast = Intent("com.splay.login.success")
                        // The session goes into the bundle as a Parcelable under the user key, and
                        // the broadcast carries the com.splay.login.success action.
                        val bundle = Bundle()
                        bundle.putParcelable("com.valraren.gamesdk.user", session)
                        broadcast.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast)

                        Utils.showWelcomeMessage(mContext, session.userName)

                        // Finishes only if the host activity is not already finishing; the result
                        // is set on the same activity first.
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // optString gives an empty string when the server sends no message, so the
                    // dialog can have an empty body.
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_confirm_mobile", "error", "error: $message")
                    DialogManager.showPositiveDialog(mContext,
                            mContext.resources.getString(R.string.title_login_err),
                            message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Resets all six backgrounds, then fills the box for the newest character and clears the boxes
     * after it, e.g. "482" (length 3) puts '2' in box 3, clears boxes 4 to 6 and highlights box 4.
     * At length 6 no box is highlighted and the keyboard hides; a longer text only resets the
     * backgrounds.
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
            setDefaultPinBackground(editOTP5)
            editOTP6!!.setText(s[5].toString())
            hideSoftKeyboard(editOTP6)
        }// Got full PIN
    }


    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Any focus on a visible box is sent to the hidden field, so typing always goes into
     * editOTPHidden and never into a box directly.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val id = v.id
        if (id == R.id.edt_otp1 || id == R.id.edt_otp2 || id == R.id.edt_otp3 || id == R.id.edt_otp4
                || id == R.id.edt_otp5 || id == R.id.edt_otp6) {
            if (hasFocus) {
                setFocus(editOTPHidden)
                showSoftKeyboard(editOTPHidden)
            }
        }
    }

    /**
     * A new drawable is loaded from resources on each call, so every box gets its own instance.
     */
    private fun setDefaultPinBackground(editText: EditText?) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null)
            return

        // The background property setter is used from API 16 on; older versions go through
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.background = background
        else
            view.setBackgroundDrawable(background)
    }

    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) return

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) return

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.showSoftInput(editText, 0)
    }

    /**
     * Consumes only the key-down of DEL on the hidden field; every other key returns false, so the
     * field inserts characters as usual.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val id = v.id
            if (id == R.id.edt_otp_full) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // At length 6 box 6 is cleared; the chain below checks the same unchanged
                    // length, so none of its branches run for 6.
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

                    // Removing the last character fires onTextChanged, which redraws the boxes,
                    // e.g. "12345" becomes "1234", so box 4 keeps '4', boxes 5 and 6 are cleared
                    // and box 5 is highlighted. On an empty field nothing is removed, but the key
                    // is still consumed.
                    if (editOTPHidden!!.length() > 0)
                        editOTPHidden!!.setText(editOTPHidden!!.text!!.subSequence(0, editOTPHidden!!.length() - 1))
                    return true
                }
            }
        }

        return false
    }

    /**
     * Only records analytics for the registration request and hides the loader; it changes no view
     * and does not move the flow on.
     */
    private fun onRegisterSuccess() = Response.Listener<JSONObject> { response ->
        logger!!.info(TAG, response.toString())

        hideLoading()
        try {
            val status = response.getBoolean("status")
            val errorCode = response.getInt("error_code")

            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_register_mobile", "success", "success")
            } else if (errorCode == Constants.ERROR_CODE_MOBILE_NOT_ACTIVE) {
                AnalyticsHelper.sendEvent("api_register_mobile", "error", "error: -701")
            } else {
                val message = response.optString("message")
                AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(message).toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Makes the field focusable, including in touch mode, so requestFocus can take effect; it
         * lives in the companion object because it uses no fragment state.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) return

            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
