/*
 * Collects a username, password, password confirmation and terms consent, and binds them to the
 * current guest user through a network call. onCreateView inflates the layout, finds the widgets
 * and builds the checkbox label with two tappable links. initActions wires the widgets into a Form
 * of validators, so it needs the views that onCreateView found. A click on register validates the
 * form and trims the input into the username and password fields before sending the request. The
 * response callback then stores the session and opens a success screen, opens a duplicate-name
 * screen, or shows an error dialog.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast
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
import android.content.DialogInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so the register and close buttons share one onClick that
 * branches on the view id.
 */
class RegisterGuestAccountFragment : BaseFragment(), View.OnClickListener {
    private var editUsername: TextInputEditText? = null

    private var editPassword: TextInputEditText? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var btnRegister: Button? = null
    private var btnClose: ImageButton? = null
    private var checkBoxToS: CheckBox? = null

    /**
     * Created in initActions and read in onClick, so a register tap before initActions has run
     * would fail on the non-null assertion.
     */
    private var form: Form? = null

    /**
     * Filled only after validation passes in onClick, and read later by the response callback and
     * showRegisterSuccess to pass the credentials on to the next screen.
     */
    var username = ""
    var password = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Kept in the inherited mParent so the findViewById calls below and the return value all
        // use the same inflated root.
        mParent = inflater.inflate(R.layout.fragment_register_guest_account, container, false)

        // The password fields are kept as TextInputLayouts because the AppCompat validators in
        // initActions take layouts, while the username is kept as the edit text itself.
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)

        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnRegister = mParent!!.findViewById(R.id.btn_register)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        val clickableSpanTos = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Cancels any touch or key events already queued on the checkbox, so tapping
                    // the link does not also toggle the checkbox.
                    widget.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                // The "tos" value is the only thing that tells WebFragment which page to show; the
                // privacy span below differs only in passing "privacy".
                bundle.putString("link", "tos")
                val webFragment = WebFragment()
                val fragmentManager = requireActivity().supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                webFragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, webFragment)
                // Added to the back stack so the back button returns to this form with its typed
                // input.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val clickableSpanPrivacy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                bundle.putString("link", "privacy")
                val webFragment = WebFragment()
                val fragmentManager = requireActivity().supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                webFragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, webFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val conditionSpan = SpannableString(getString(R.string.tos_2))
        // The span covers the whole string, from 0 to its length, so the entire translated phrase
        // is clickable, not just part of it.
        conditionSpan.setSpan(clickableSpanTos, 0, conditionSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacySpan = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacySpan.setSpan(clickableSpanPrivacy, 0, privacySpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // expandTemplate fills the ^1 and ^2 placeholders in the template string with the two
        // spans and keeps their click styling, so translators control where the links appear.
        val cs = TextUtils.expandTemplate(getString(R.string.tos_and_privacy),
                conditionSpan, privacySpan)
        checkBoxToS!!.text = cs
        // Without LinkMovementMethod the checkbox text would not pass touches to the
        // ClickableSpans, and the links would do nothing.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(
                activity,
                "guest_login_register"
        )
    }

    override fun initActions() {
        form = Form()

        // Validators are added in order to each field. For example "abc" fails the 4 to 30
        // alphanumeric pattern, and "12345" passes it but fails the next rule.
        val validateUserName = Validate(editUsername!!)
        validateUserName.addValidator(NotEmptyValidator(mContext))

        val regExpValidatorUserName = RegExpValidator(
                mContext,
                R.string.validator_user_name_string_length
        )
        regExpValidatorUserName.setPattern("^[A-Za-z0-9]{4,30}\$")
        validateUserName.addValidator(regExpValidatorUserName)

        val regExpUsernameOnlyNumber = RegExpValidator(
                mContext,
                R.string.validator_user_name_only_number
        )
        // The negative lookahead rejects any value made only of digits. It accepts a value with at
        // least one non-digit character, such as "a1234".
        regExpUsernameOnlyNumber.setPattern("(?!^\\d+\$)^.+\$")
        validateUserName.addValidator(regExpUsernameOnlyNumber)

        val simpleUsernameValidator = SimplePasswordValidator(
                mContext,
                R.string.validator_simple_user
        )
        validateUserName.addValidator(simpleUsernameValidator)

        val validatePassword = AppCompatValidate(textInputLayoutPassword!!)
        validatePassword.addValidator(NotEmptyValidator(mContext))

        val regExpValidatorPassWord = RegExpValidator(
                mContext,
                R.string.validator_password_length
        )
        // Requires 6 to 32 characters drawn from letters, digits and the listed symbols, with at
        // least one letter and at least one digit. For example "abcdef" fails because it has no
        // digit, and "abc123" passes.
        regExpValidatorPassWord.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        validatePassword.addValidator(regExpValidatorPassWord)

        val noSpacePassword = PasswordContainWhiteSpaceValidator(mContext)
        validatePassword.addValidator(noSpacePassword)

        val validateConfirm = AppCompatConfirmValidate(
                editTextPassword = textInputLayoutPassword!!,
                editTextConfirmPassword = textInputLayoutPasswordConfirm!!
        )

        // Rejects a password equal to the username. It sits beside the other checks in the form
        // rather than inside the password validator.
        val passwordNotUsername = AppCompatNotEqualValidate(editUsername!!,
                editTextPassword = textInputLayoutPassword!!
        )

        val validateToS = CheckBoxValidate(checkBoxToS!!)

        // The form checks the validates in the order they are added: username, password,
        // confirmation, password-not-username, then the terms checkbox.
        form!!.addValidates(validateUserName)
        form!!.addValidates(validatePassword)
        form!!.addValidates(validateConfirm)
        form!!.addValidates(passwordNotUsername)
        form!!.addValidates(validateToS)
        setTitle(getString(R.string.title_bind_account))
    }


    override fun onClick(view: View) {
        // Debounces taps within 1000 ms. A tap at 5000 ms followed by one at 5600 ms gives 600,
        // which is less than 1000, so the second tap is ignored and mLastClickTime stays at 5000.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        // Any button id updates the timestamp, so the close button is debounced too.
        mLastClickTime = SystemClock.elapsedRealtime()
        when (view.id) {
            R.id.btn_register -> {
                if (form!!.validate()) {
                    Log.e(TAG, "validate success")
                    // The spinner is shown before the network check, so the offline branch must
                    // hide it again.
                    showLoading("", true)
                    // Trimming removes leading and trailing spaces and control characters, those
                    // at or below ' '. The trim happens after validation, so the validators saw
                    // the untrimmed text.
                    username = editUsername!!.text.toString().trim { it <= ' ' }
                    password = editPassword!!.text.toString().trim { it <= ' ' }
                    if (Utils.isNetworkAvailable(activity)) {
                        Log.i(TAG, "network success")
                        // The email is sent empty. The success and error listeners are built for
                        // this one call, and the error listener carries the analytics name and a
                        // fallback message.
                        nwHelper.bindAccount(
                                tag = TAG, userId = preferenceHelper!!.userId, username = username,
                                pass = password, email = "",
                                responseListener = onBindAccountSuccess(),
                                errorListener = onError(
                                        "api_register_guest_login",
                                        getString(R.string.unknown_error))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(
                                mContext,
                                getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
            R.id.btn_close -> {
                // Closing returns RESULT_OK to the calling activity and ends the whole activity,
                // not just this fragment.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
    }

    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        // The callback reads the response with opt* calls, so a missing key yields false, 0 or an
        // empty string instead of throwing.
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            // hideLoading runs first, so the spinner is cleared on every branch, including when
            // parsing throws below.
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                Log.i(TAG, "status = " + status + "errorCode" + errorCode + "firstLogin" + firstLogin)
                // Success needs both status true and error_code 0. A status of true with a
                // non-zero code falls through to the later branches.
                if (status && errorCode == 0) {
                    Log.i(TAG, "1")
                    AnalyticsHelper.sendEvent(
                            "api_register_guest_login",
                            "success",
                            "success"
                    )
                    Log.i(TAG, "2")
                    // The non-null assertion turns a failed deserialize into an exception, which
                    // the catch at the end only logs, with no dialog.
                    val user = SplaySession.deserialize(response)!!
                    Log.i(TAG, "3")
                    // The new session is saved before the success screen opens, so that screen and
                    // later code read the bound account.
                    preferenceHelper!!.setSession(user)
                    Log.i(TAG, "4")
                    showRegisterSuccess(user)
                    Log.i(TAG, "5")
                } else if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    Log.i(TAG, "6")
                    AnalyticsHelper.sendEvent(
                            "api_register_guest_login",
                            "error",
                            "error: -30"
                    )
                    Log.i(TAG, "7")
                    // The data array is passed as a JSON string under the user_name.list key for
                    // DuplicateUsernameFragment to parse.
                    val dataArray: JSONArray = response.optJSONArray("data")

                    val duplicateUsernameFragment = DuplicateUsernameFragment()
                    Log.i(TAG, "8")
                    val supportFragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    Log.i(TAG, "9")

                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", username)
                    bundle.putString("com.valraren.gamesdk.user_name.list", dataArray.toString())
                    bundle.putBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                    // The attempted credentials go along with it, so the duplicate screen can
                    // retry without asking for the password again.
                    bundle.putString("com.valraren.gamesdk.user_pw", password)
                    duplicateUsernameFragment.arguments = bundle

                    fragmentTransaction.replace(R.id.container, duplicateUsernameFragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else {
                    // Any other failure shows the server's own message both in the dialog and,
                    // after standardizeLog, in analytics.
                    val message: String = response.optString("message")
                    Log.e(TAG, "API_REGISTER_GUEST_LOGIN = $message")
                    AnalyticsHelper.sendEvent(
                            "api_register_guest_login",
                            "error",
                            Utils.standardizeLog(message)!!
                    )
                    DialogManager.showPositiveDialog(
                            context = mContext,
                            title = mContext.resources.getString(R.string.title_register_err),
                            message = message,
                            listener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss()
                            }
                    )
                }
            } catch (ex: Exception) {
                // Any exception in this callback ends here, so the user sees no feedback beyond
                // the spinner closing.
                Log.e(TAG, "Exception " + ex.message)
            }
        }
    }

    /**
     * mở màn hình RegisterSuccessFragment để thông báo đăng ký tài khoản thành công
     */
    fun showRegisterSuccess(user: SplaySession?) {
        // Receives the session from the success branch and passes it as a Parcelable along with
        // the trimmed credentials held in the fields.
        Log.i(TAG, "showRegisterSuccess")
        val registerSuccessFragment = RegisterSuccessFragment()
        val supportFragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", username)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", user)

        registerSuccessFragment.arguments = bundle

        fragmentTransaction.replace(R.id.container, registerSuccessFragment)
        // Added to the back stack, so pressing back from the success screen returns to this form.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

}
