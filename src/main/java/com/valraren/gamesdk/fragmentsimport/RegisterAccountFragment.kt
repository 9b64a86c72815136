/*
 * Runs an account sign-up screen: it inflates the form, turns the terms-of-service checkbox label
 * into two tappable links, and builds a Form that checks the username, the password, the password
 * confirmation, that username and password differ, and the checkbox. A register tap first passes
 * through a one-second click debounce, then the Form check and a network check, and then calls
 * nwHelper.registerByUsername. The response listener chooses one of three paths: store the session
 * and open RegisterSuccessFragment, open DuplicateUsernameFragment with the suggested names, or
 * show an error dialog. The username and password fields carry the submitted values into those
 * later fragments.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.AppCompatNotEqualValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject
import java.util.Random

/**
 * initActions reads the views that onCreateView assigns, so it must run after onCreateView or the
 * !! calls throw.
 */
class RegisterAccountFragment : BaseFragment(), View.OnClickListener {

    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var btnRegister: Button? = null
    private var btnClose: ImageButton? = null
    private var btnRegisterMobile: ImageButton? = null
    private var checkBoxToS: CheckBox? = null
    private var form: Form? = null

    /**
     * These hold the raw texts from the last accepted register tap and are passed on to the
     * success and duplicate-name screens. The request itself gets username.trim(), so a value
     * typed with spaces is stored here untrimmed.
     */
    var username = ""
    var password = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mParent = inflater.inflate(R.layout.fragment_register_account, container, false)

        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnRegister = mParent!!.findViewById(R.id.btn_register)
        btnRegisterMobile = mParent!!.findViewById(R.id.btn_mobile_register)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        // The close button is looked up in the host activity, not in the inflated layout, so the
        // activity's layout must contain btn_close.
        btnClose = activity!!.findViewById(R.id.btn_close)
        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        btnRegisterMobile!!.setOnClickListener(this)


        // Tapping the terms-of-service part of the label opens WebFragment with link "tos" in
        // R.id.container and puts it on the back stack, so Back returns to this form.
        val tosClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // This cancels input events already queued for the checkbox, such as its
                    // pending click, before navigating away.
                    widget.cancelPendingInputEvents()
                }
                val arguments = Bundle()
                arguments.putString("link","tos")
                val fragment = WebFragment()
                requireActivity().supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
                    .addToBackStack(null).apply {
                        // The arguments are attached inside apply, before commit, so WebFragment
                        // has them when it is created.
                        fragment.setArguments(arguments)
                    }.commit()
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // This link works the same as the terms link but passes "privacy". It reaches the activity
        // through activity!! instead of requireActivity.
        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }

                val arguments = Bundle()
                arguments.putString("link","privacy")
                val fragment = WebFragment()
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
                    .addToBackStack(null).apply {
                        fragment.setArguments(arguments)
                    }.commit()
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(tosClickableSpan, 0, tos.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacyClickableSpan, 0, privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // expandTemplate puts the two spanned strings into the ^1 and ^2 slots of the template and
        // keeps their spans, so each link covers only its own words.
        val cs = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tos, privacy)

        checkBoxToS!!.setText(cs)
        // Without LinkMovementMethod, taps on the label would not reach the ClickableSpans.
        checkBoxToS!!.setMovementMethod(LinkMovementMethod.getInstance())
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "account_register")
    }

    override fun initActions() {
        // init validate
        form = Form()
        val usernameValid = Validate(editUsername!!)
        usernameValid.addValidator(NotEmptyValidator(mContext))

        val userNameRegex = RegExpValidator(mContext, R.string.validator_user_name_string_length)
        // The username must be 4 to 30 ASCII letters or digits: "ab1" fails on length and "user_1"
        // fails on the underscore.
        userNameRegex.setPattern("^[A-Za-z0-9]{4,30}$")
        usernameValid.addValidator(userNameRegex)

        val userNameOnlyNumberRegex = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects a value made only of digits. "12345" fails, while
        // "a12345" passes.
        userNameOnlyNumberRegex.setPattern("(?!^\\d+$)^.+$")
        usernameValid.addValidator(userNameOnlyNumberRegex)

        val simpleUsername = SimplePasswordValidator(mContext, R.string.validator_simple_user)
        usernameValid.addValidator(simpleUsername)

        val passwordValid = AppCompatValidate(textInputLayoutPassword!!)
        passwordValid.addValidator(NotEmptyValidator(mContext))

        val regex = RegExpValidator(mContext, R.string.validator_password_length)
        // The password must be 6 to 32 characters drawn from letters, digits and the listed
        // punctuation, with at least one letter and one digit. "abcdef" fails because it has no
        // digit, and "abc123" passes.
        regex.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,\'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        passwordValid.addValidator(regex)

        val noSpacePassword =
                PasswordContainWhiteSpaceValidator(mContext)
        passwordValid.addValidator(noSpacePassword)

        // This compares the password field with its confirmation field. notTheSameValidate
        // compares the username with the password.
        val confirmValidate = AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        val notTheSameValidate = AppCompatNotEqualValidate(editUsername!!, textInputLayoutPassword!!)
        val checkboxValid = CheckBoxValidate(checkBoxToS!!)

        // The validates are added in this order: username, password, confirmation, not-equal,
        // checkbox.
        form!!.addValidates(usernameValid)
        form!!.addValidates(passwordValid)
        form!!.addValidates(confirmValidate)
        form!!.addValidates(notTheSameValidate)
        form!!.addValidates(checkboxValid)
    }

    override fun onClick(v: View) {
        // Taps within 1000 ms of the last accepted tap are dropped. With an accepted tap at 5000
        // ms, a tap at 5600 is ignored and one at 6100 goes through and resets the mark.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btn_register -> {
                // validate
                if (form!!.validate()) {
                    // The loading indicator goes up before the network check, so the offline
                    // branch has to hide it again.
                    showLoading("", true)
                    // get value
                    username = editUsername!!.text.toString()
                    password = editPassword!!.text.toString()
                    // send request register
                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.registerByUsername(TAG, username.trim(), password, onRegisterSuccess(),
                            onError("api_register_account", getString(R.string.maintain_error_message))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            R.id.btn_mobile_register -> {
                // This uses the fragment's own manager and container_1, while the other
                // transitions use the activity's manager and R.id.container.
                val transaction = fragmentManager!!.beginTransaction()
                val fragment = RegisterMobileFragment()
                transaction.replace(R.id.container_1, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                // After the activity finishes, an in-process broadcast with this action tells
                // registered receivers that login was cancelled.
                val intent = Intent("com.splay.login.cancel")

                val broadcastManager = LocalBroadcastManager.getInstance(mContext)
                broadcastManager.sendBroadcast(intent)
            }
        }

    }


    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        // optBoolean and optInt return false and 0 for missing keys, so a response with status
        // true and no error_code counts as success.
        return Response.Listener { response ->

            logger!!.info(TAG, response.toString())
            hideLoading()

            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    // If deserialize returns null, the !! throws. The catch below then swallows
                    // the exception after the loading indicator is already hidden.
                    val user = SplaySession.deserialize(response)!!
                    // save session
                    preferenceHelper!!.setSession(user)
                    //log Complete Registration event
                    AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)
                    // show register success
                    showRegisterSuccess(user)

                } else if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_register_account", "error", "error: -30")
                    // get list name
                    val usernameList = response.optJSONArray("data")
                    // The original username and password are passed on with the server's "data"
                    // array serialized as a string, so the next screen can offer those names.
                    val fragment = DuplicateUsernameFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    // set value
                    val arguments = Bundle()
                    arguments.putString("com.valraren.gamesdk.user_name", username)
                    arguments.putString("com.valraren.gamesdk.user_name.list", usernameList.toString())
                    arguments.putString("com.valraren.gamesdk.user_pw", password)
                    fragment.arguments = arguments
                    // show fragment
                    transaction.replace(R.id.container, fragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val message = response.optString("message")
                    // The raw message goes to the dialog, and only the standardized form goes to
                    // analytics.
                    val errorLog = Utils.standardizeLog(message)!!
                    AnalyticsHelper.sendEvent("api_register_account", "error", errorLog)
                    DialogManager.showPositiveDialog(mContext, mContext.getResources().getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The success screen gets the submitted username and password as strings and the session as a
     * Parcelable. It replaces R.id.container with a back-stack entry, like the duplicate-name
     * path.
     */
    fun showRegisterSuccess(user: SplaySession?) {
        val fragment = RegisterSuccessFragment()
        val transaction = activity!!.supportFragmentManager.beginTransaction()

        val arguments = Bundle()
        arguments.putString("com.valraren.gamesdk.user_name", username)
        arguments.putString("com.valraren.gamesdk.user_pw", password)
        arguments.putParcelable("com.valraren.gamesdk.user", user)
        fragment.arguments = arguments

        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }


    companion object {

        /**
         * This holds 36 symbols: ten digits and the 26 lowercase letters.
         */
        private val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"

        /**
         * This builds a string of exactly sizeOfRandomString characters, each chosen uniformly
         * from ALLOWED_CHARACTERS. Zero or a negative size gives an empty string. Incrementing i
         * before the append does not change the count.
         */
        private fun getRandomString(sizeOfRandomString: Int): String {
            val random = Random()
            val sb = StringBuilder(sizeOfRandomString)
            var i = 0
            while (i < sizeOfRandomString) {
                i++
                sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
            }
            return sb.toString()
        }
    }
}
