/*
 * Runs the SDK's login screen, offering four logins through nwHelper: username and password,
 * guest, Google and Facebook. Each ends in a Volley listener that reads status, error_code and
 * first_login, stores the session, sends a local "com.splay.login.success" broadcast carrying it,
 * and finishes the host activity. A refused login leads instead to a locked-account dialog, to
 * ConfirmMobileFragment for inactive accounts, or to an error dialog or toast. Google returns
 * through onActivityResult, and Facebook through callbackManager followed by a Graph request
 * handled by FacebookMeRequestCallback. onCreateView reads the methods that initVariables loads,
 * and initActions needs the input layouts that onCreateView finds.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.net.Uri

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The fragment is its own click listener, so every button wired with setOnClickListener(this)
 * arrives in onClick, which switches on the view id.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {


    /**
     * These views stay null until onCreateView finds them, and later code force-unwraps them, so
     * handlers that touch them must run while this view exists.
     */
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null

    private var btnLogin: Button? = null
    private var btnQuickLogin: Button? = null
    private var btnClose: ImageButton? = null
    private var btnForgot: TextView? = null
    private var btnLoginGoogle: ImageButton? = null
    /**
     * The Facebook LoginButton runs its own login on click, so no click listener is set on it;
     * only a callback is registered in onCreateView.
     */
    private var btnLoginFacebook: LoginButton? = null

    /**
     * Holds the method names from the configuration; this screen checks for LOGIN_FAST, LOGIN_GG
     * and LOGIN_FB. It stays null when processArguments fails.
     */
    private var loginMethods: ArrayList<String>? = null
    private var form: Form? = null
    /**
     * Created in onCreateView and fed by onActivityResult; the Facebook LoginButton reports its
     * outcome through it.
     */
    private var callbackManager: CallbackManager? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var dividerGroup: Group? = null

    /**
     * Counts onItemSelected calls since the spinner listener was attached; only calls after the
     * first one change the language.
     */
    var spinnerSelectionCount: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it, because the fragment system adds the returned
        // view to the container itself; mParent keeps it for the lookups below.
        mParent = inflater.inflate(R.layout.fragment_login, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        btnLoginFacebook!!.setBackgroundResource(R.drawable.btn_background_facebook)
        // The close button belongs to the host activity's layout, not the fragment's, so it is
        // looked up through requireActivity().
        btnClose = requireActivity().findViewById(R.id.btn_close)
        // Default sign-in plus the email scope, so that the account returned to onActivityResult
        // carries the email that loginGoogle is given.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        )
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        // This listener is set before the configuration check, so quick login is wired even when
        // loginMethods is null.
        btnQuickLogin!!.setOnClickListener(this)
        btnForgot = mParent!!.findViewById(R.id.txt_forgot_pass)
        // When loginMethods is null none of these branches run, and every button keeps the
        // visibility set in the layout. This code only ever makes the divider group visible, when
        // Google or Facebook is enabled, and never hides it.
        if (loginMethods != null) {
            if (loginMethods!!.contains("LOGIN_FAST")) {
                btnQuickLogin!!.visibility = View.VISIBLE
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.visibility = View.GONE
            }
            if (loginMethods!!.contains("LOGIN_GG")) {
                btnLoginGoogle!!.visibility = View.VISIBLE
                btnLoginGoogle!!.setOnClickListener(this)
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginGoogle!!.visibility = View.GONE
            }
            if (loginMethods!!.contains("LOGIN_FB")) {
                btnLoginFacebook!!.visibility = View.VISIBLE
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginFacebook!!.visibility = View.GONE
            }
        }
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        val spinner: Spinner = mParent!!.findViewById(R.id.language_spinner)
        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(mContext, R.array.language_array,R.layout.spinner_item_language)
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // The starting index comes from the stored language: 1 when it equals
        // LocaleManager.LANGUAGE_ENGLISH, otherwise 0. The listener below maps labels back to
        // languages, so the array's order must agree with these indexes.
        spinner.setSelection(if (LocaleManager.getLanguage(mContext) == LocaleManager.LANGUAGE_ENGLISH) 1 else 0)

        // A view made again (back from another screen) gets the adapter's first call again
        spinnerSelectionCount = 0
        // The listener is attached after setSelection and after the adapter is set, which is why
        // the first call it receives is skipped.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The first call comes from setting the adapter, not from the user
                if(spinnerSelectionCount > 0) {
                    // The language is chosen by comparing the shown label: "Tiếng Việt" gives
                    // "vi", and any other entry, including any future one, gives "en".
                    if (TextUtils.equals(spinner.selectedItem.toString(), "Tiếng Việt")) {
                        updateViews("vi" , loginMethods);
                    } else {
                        updateViews("en" , loginMethods);
                    }
                }
                // Example: the setup call raises the count from 0 to 1 with no language change; a
                // later pick by the user sees 1 and switches the language.
                spinnerSelectionCount++ }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val txtSdk: TextView = mParent!!.findViewById(R.id.txt_sdk)
        // version_sdk is a format pattern whose placeholder is filled with the sdk_version string.
        var format = mContext.getString(R.string.version_sdk)
        format = String.format(format, mContext.getString(R.string.sdk_version))
        txtSdk.text = format
        callbackManager = CallbackManager.Factory.create()
        // email and public_profile are requested so that the Graph request below can read the
        // email field.
        btnLoginFacebook!!.setReadPermissions(listOf("email", "public_profile"))
        // Binding the button to this fragment sends its login result back through this fragment's
        // onActivityResult, where it is forwarded to callbackManager.
        btnLoginFacebook!!.setFragment(this)
        // If using in a fragment
        btnLoginFacebook!!.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.i(TAG, "loginResult = $loginResult")
                    // The access token starts a Graph "me" request. FacebookMeRequestCallback
                    // receives the profile and starts the SDK login, so the server answer is
                    // handled by onLoginFBSuccess and onLoginError.
                    val request =
                        GraphRequest.newMeRequest(loginResult.accessToken, FacebookMeRequestCallback(this@LoginFragment))
                    val parameters = Bundle()
                    // The fields list names the keys that FacebookMeRequestCallback reads with
                    // optString.
                    parameters.putString("fields", "id,email,gender,name,token_for_business")
                    request.parameters = parameters
                    request.executeAsync()
                }

                // Cancel and error only write to the log; the user sees no message, and no loading
                // indicator was shown for Facebook.
                override fun onCancel() {
                    Log.e("Login_Facebook", "User_Canceled")
                }

                override fun onError(exception: FacebookException) {
                    Log.e("Login_Facebook", "" + exception)

                }
            })
        return mParent
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so the Facebook button has already been found. It sets the
        // button's left drawable and replaces its padding with dimension resources, using one
        // value for both the left and the right side.
        val drawable = mContext.resources.getDrawable(R.drawable.btn_background_facebook)
        btnLoginFacebook!!.setCompoundDrawables(drawable, null, null, null)

        btnLoginFacebook!!.setPadding(
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_top),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Initializing all object in code
     */
    override fun initVariables() {
        processArguments()
    }

    /**
     * The screen's login options come from the stored configuration rather than from fragment
     * arguments.
     */
    private fun processArguments() {
        try {
            // Utils.decrypt is given the name "config.sdk" and the context, and its string result
            // must be JSON for SplayConfig.parseConfiguration to read it.
            val configStr = Utils.decrypt("config.sdk", mContext)
            val jsonObject = JSONObject(configStr)
            val configuration = SplayConfig.parseConfiguration(jsonObject, mContext)
            // The methods go into this fragment's field, which onCreateView reads, and also into
            // the inherited loginMethod.
            loginMethods = configuration.loginMethods
            loginMethod = loginMethods
        } catch (e: Exception) {
            // Any failure, from decrypting to parsing, is only printed; loginMethods then stays
            // null and the layout's default button visibility is kept.
            e.printStackTrace()
        }

    }


    /**
     * Sets up the login form validation and reports the screen view
     */
    override fun initActions() {
        // Each field gets one NotEmptyValidator, and form.validate() in onClick must pass for both
        // before a password login starts. The input layouts are force-unwrapped, so this must run
        // after onCreateView has found them.
        form = Form()
        val usernameValid = AppCompatValidate(inputLayoutUsername!!)
        usernameValid.addValidator(NotEmptyValidator(mContext))
        val passwordValid = AppCompatValidate(inputLayoutPassword!!)
        passwordValid.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(usernameValid)
        form!!.addValidates(passwordValid)

        AnalyticsHelper.sendScreenView(activity, "login")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The network check comes first: when offline, neither the Facebook result nor the Google
        // result is processed, and only the toast appears.
        if (Utils.isNetworkAvailable(activity)) {
            // Every result goes to the Facebook callback manager, which acts only on its own
            // requests; Google results are then picked out by RC_SIGN_IN.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            if (requestCode == RC_SIGN_IN) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // getSignedInAccountFromIntent returns a Task that is already complete, so
                        // handleSignInResult can read it at once.
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        handleSignInResult(task)
                    }
                    Activity.RESULT_CANCELED -> Toast.makeText(
                        mContext,
                        getString(R.string.user_canceled),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    else -> Toast.makeText(
                        mContext,
                        getString(R.string.unknown_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            Toast.makeText(
                mContext,
                getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    //launches a new Intent.
    private fun signIn() {
        // The answer to this intent arrives in onActivityResult with RC_SIGN_IN as its request
        // code.
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            // getResult with ApiException::class.java throws that exception when sign-in failed,
            // so the catch can log its status code.
            val account = completedTask.getResult(ApiException::class.java)
            updateUI(account)
        } catch (e: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
        }
    }


    private fun updateUI(account: GoogleSignInAccount?) {
        // A null account does nothing. The Google path shows no loading indicator, so nothing
        // needs hiding.
        if (account != null) {
            // The Google id, email and display name go to loginGoogle. onLoginGGSuccess handles
            // the server's answer, and the inherited onError handles transport failures.
            nwHelper.loginGoogle(
                TAG,
                account.id.toString(), account.email.toString(), account.displayName.toString(), "",
                onLoginGGSuccess(),
                onError("api_google_login",
                    getString(R.string.maintain_error_message)
                )
            )

        }
    }

    override fun onClick(v: View) {
        // A click within 1000 ms of the last accepted click is dropped, and only accepted clicks
        // update the time. Example: a click accepted at 5000 is followed by one at 5600, which is
        // ignored because 600 < 1000, and one at 6100, which is accepted because 6100 − 5000 =
        // 1100.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // When validation fails nothing else happens here, and no loading indicator appears.
            R.id.btn_login -> if (form!!.validate()) {
                // Loading is shown before the network check, so the offline branch has to hide it
                // again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The trim drops leading and trailing characters up to and including the
                    // space, such as tabs and newlines, so " bob\n" becomes "bob". The password is
                    // sent exactly as typed.
                    nwHelper.login(
                        TAG,
                        editUsername!!.text.toString().trim { it <= ' ' },
                        editPassword!!.text.toString(),
                        onLoginSuccess("splay_account"),
                        onError(
                            "api_splay_login",
                            getString(R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                        mContext,
                        getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
            R.id.btn_guest_login -> {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Guest login sends no credentials. It shares onLoginSuccess with the password
                    // login and passes "guest_account" as the analytics type.
                    nwHelper.guestLogin(
                        TAG,
                        onLoginSuccess("guest_account"),
                        onError(
                            "api_guest_login",
                            getString(R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_gg -> {
                if (Utils.isNetworkAvailable(activity)) {
                    // No loading is shown here, because the Google sign-in activity takes over the
                    // screen.
                    signIn()
                } else {
                    Toast.makeText(activity, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            R.id.txt_forgot_pass -> {
                // Replacing the container and adding the change to the back stack lets Back
                // restore this fragment; that rebuilds its view, so onCreateView runs again.
                val forgotPassFragment: Fragment = ForgotPassFragment()
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, forgotPassFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            R.id.btn_close -> {
                // The activity reports RESULT_OK even when closed, so receivers tell a close from
                // a login by the "com.splay.login.cancel" broadcast. finish() only schedules
                // teardown, so mContext can still send that broadcast after it.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                val broadcastIntent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
            }
            else -> {
            }
        }
    }

    /**
     * Builds the success listener for password and guest logins. type names the login kind for
     * analytics; when it is null or empty, the login and registration events are skipped.
     */
    private fun onLoginSuccess(type: String?): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            hideLoading()
            try {
                // optBoolean and optInt return false and 0 for missing keys, so success needs
                // "status" true and "error_code" 0, and a missing first_login counts as a
                // returning user.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Facebook is logged out on every answer, success or failure, before the outcome
                // is handled.
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_splay_login",
                        "success", "success"
                    )
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        if (!TextUtils.isEmpty(type)) {
                            // first_login 0 logs a login event. Any other value is passed to the
                            // completed-registration event and also sets the user properties with
                            // the session's userId.
                            if (firstLogin == 0) {
                                AnalyticsHelper.logLoginEvent(type)
                            } else {
                                AnalyticsHelper.logCompletedRegistrationEvent(
                                    type!!,
                                    firstLogin
                                )
                                AnalyticsHelper.setUserProperties(type, session.userId)
                            }
                        }
                        // accountType decides what the broadcast carries: 0 clears the session's
                        // email before it is parcelled, and 1 sends the session unchanged. Any
                        // other value stores the session but sends nothing and leaves the activity
                        // open.
                        if (session.accountType == 0) {
                            val broadcastIntent = Intent("com.splay.login.success")
                            val b = Bundle()
                            session.email = ""
                            b.putParcelable("com.valraren.gamesdk.user", session)
                            broadcastIntent.putExtras(b)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                            Utils.showWelcomeMessage(mContext, session.userName)
                            // mContext is cast to Activity, so this path needs the fragment's
                            // context to be its activity; a failed cast is caught below. setResult
                            // and finish are skipped when the activity is already finishing.
                            mContext.let {
                                if (!(it as Activity).isFinishing) {
                                    requireActivity().setResult(Activity.RESULT_OK)
                                    it.finish()
                                }
                            }
                        } else if (session.accountType == 1) {
                            val broadcastIntent = Intent("com.splay.login.success")
                            val b = Bundle()
                            b.putParcelable("com.valraren.gamesdk.user", session)
                            broadcastIntent.putExtras(b)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                            Utils.showWelcomeMessage(mContext, session.userName)
                            mContext.let {
                                if (!(it as Activity).isFinishing) {
                                    requireActivity().setResult(Activity.RESULT_OK)
                                    it.finish()
                                }
                            }
                        }
                    }
                } else {
                    // A locked account clears the stored preferences before the dialog opens, and
                    // LockedAccountClickListener clears them again on cancel.
                    if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                        preferenceHelper!!.clear()
                        AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -48")
                        DialogManager.showLockedAccountDialog(
                            mContext,
                            response.optString("message"),
                            LockedAccountClickListener(this)
                        )
                    } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                        AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -49")
                        // An inactive account opens ConfirmMobileFragment, with the typed username
                        // and password in its arguments; the back stack entry lets Back return to
                        // this screen.
                        val confirmMobileFragment: Fragment = ConfirmMobileFragment()
                        val transaction = requireActivity().supportFragmentManager.beginTransaction()
                        val data = Bundle()
                        data.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                        data.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                        confirmMobileFragment.arguments = data
                        transaction.replace(R.id.container, confirmMobileFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    } else {
                        Log.i(TAG, "login error")

                        var msg = response.optString("message")
                        // An empty message, the text "null" and " Exception." are all replaced by
                        // the generic message, so the dialog never shows them; analytics receives
                        // the standardised form of the final text.
                        if (TextUtils.isEmpty(msg) || "null" == msg || " Exception." == msg) {
                            msg = mContext.getString(R.string.message_data_null)
                        }
                        var logMsg = Utils.standardizeLog(msg)
                        AnalyticsHelper.sendEvent(
                            "api_splay_login",
                            "error", logMsg!!
                        )
                        // The dialog's button only dismisses it, leaving the user on the login
                        // form.
                        val listener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
                        DialogManager.showPositiveDialog(
                            mContext, mContext.resources.getString(R.string.title_login_err),
                            msg,
                            listener
                        )

                    }
                }
            } catch (e: Exception) {
                // An exception anywhere above, including a failed Activity cast, sends an
                // analytics event only when it has a message, and the user is shown nothing.
                if (!TextUtils.isEmpty(e.message)) {
                    var logMsg = Utils.standardizeLog(e.message)
                    AnalyticsHelper.sendEvent(
                        "api_splay_login",
                        "error", logMsg!!
                    )
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the update-info dialog for a logged-in user whose profile lacks contact data. Either
     * button completes the login with the success broadcast; they differ only in whether a web
     * page opens first. The dialog is built with SplayGameSDK.appContext rather than mContext, and
     * the user's email is not cleared on these paths.
     */
    private fun showUpdateInfoDialog(user: SplaySession) {
        DialogManager.showUpdateInfoDialog(SplayGameSDK.appContext,
            object : DialogManager.CustomDialogOnClick {
                override fun onClick(v: View) {
                    when (v.id) {
                        R.id.btn_ok -> {
                            AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                            try {
                                // If no app can view the address, startActivity throws
                                // ActivityNotFoundException before the broadcast, so the login is
                                // not completed and the activity stays open.
                                val myIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://wallet.example")
                                )
                                mContext.startActivity(myIntent)
                                val broadcastIntent = Intent("com.splay.login.success")
                                val b = Bundle()
                                b.putParcelable("com.valraren.gamesdk.user", user)
                                broadcastIntent.putExtras(b)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                                Utils.showWelcomeMessage(mContext, user.userName)
                                mContext.let {
                                    if (!(it as Activity).isFinishing) {
                                        requireActivity().setResult(Activity.RESULT_OK)
                                        it.finish()
                                    }
                                }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }
                        // The btn_guest_login id serves as this dialog's cancel button, as its
                        // analytics label records; it completes the login without opening the
                        // page.
                        R.id.btn_guest_login -> {
                            AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                            val broadcastIntent = Intent("com.splay.login.success")
                            val b = Bundle()
                            b.putParcelable("com.valraren.gamesdk.user", user)
                            broadcastIntent.putExtras(b)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            mContext.let {
                                if (!(it as Activity).isFinishing) {
                                    requireActivity().setResult(Activity.RESULT_OK)
                                    it.finish()
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Internal so that FacebookMeRequestCallback can attach it. Unlike the password and Google
     * listeners, it does not log out of Facebook, and it closes the activity only while the
     * fragment is added instead of checking isFinishing.
     */
    internal fun onLoginFBSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_facebook_login",
                        "success", "success"
                    )
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        // Facebook logins always use the fixed "facebook" label; with first_login
                        // 0 only the login event is logged, otherwise the registration event and
                        // user properties are logged.
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("facebook")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent(
                                "facebook",
                                firstLogin
                            )
                            AnalyticsHelper.setUserProperties(
                                "facebook",
                                session.userId
                            )
                        }
                        // Here the session goes into the broadcast with its email unchanged.
                        val broadcastIntent = Intent("com.splay.login.success")
                        val b = Bundle()
                        b.putParcelable("com.valraren.gamesdk.user", session)
                        broadcastIntent.putExtras(b)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                        Utils.showWelcomeMessage(mContext, session.userName)
                        if (isAdded) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    // The preferences are cleared after the analytics event here, and
                    // FbLockedAccountClickListener clears them again if the user cancels.
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(
                        mContext,
                        response.optString("message"),
                        FbLockedAccountClickListener(this)
                    )
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: -49")
                    val confirmMobileFragment: Fragment = ConfirmMobileFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    val data = Bundle()
                    data.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    data.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    confirmMobileFragment.arguments = data
                    transaction.replace(R.id.container, confirmMobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    // Any other refusal only toasts the server message, which can be empty because
                    // no fallback text is applied on this path.
                    val msg = response.optString("message")
                    var logMsg = Utils.standardizeLog(msg)
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", logMsg!!)
                    Toast.makeText(mContext, "" + msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    var logMsg = Utils.standardizeLog(e.message)
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", logMsg!!)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Completes a login after a user-info request. The success broadcast goes out only when "data"
     * holds a mobile number and at least one of email, facebook_email or google_email; otherwise
     * showUpdateInfoDialog asks for more. Example: mobile set, email empty and facebook_email set
     * sends the broadcast, while an empty mobile opens the dialog.
     */
    private fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // A missing "data" object makes the optString calls below throw; that lands in
                    // the catch, which only logs.
                    val data = response.optJSONObject("data")
                    val mobile = data.optString("mobile")
                    val email = data.optString("email")
                    val fbEmail = data.optString("facebook_email")
                    val ggEmail = data.optString("google_email")
                    if (!TextUtils.isEmpty(mobile) && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(fbEmail) || !TextUtils.isEmpty(
                            ggEmail
                        ))
                    ) {
                        val broadcastIntent = Intent("com.splay.login.success")
                        val b = Bundle()
                        user.email = ""
                        b.putParcelable("com.valraren.gamesdk.user", user)
                        broadcastIntent.putExtras(b)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (isAdded) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    } else {
                        showUpdateInfoDialog(user)
                    }
                } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                    val msg = response.optString("message")
                    val logMsg = Utils.standardizeLog(msg)
                    AnalyticsHelper.sendEvent("api_user_info", "error", logMsg!!)
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val logMsg = Utils.standardizeLog(e.message)
                    AnalyticsHelper.sendEvent("api_user_info", "error", logMsg!!)
                }
                Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + e.message)
            }
        }
    }

    /**
     * Handles the server's answer to loginGoogle with the same branches as the password listener,
     * using fixed "google" analytics labels and GgLockedAccountClickListener for locked accounts.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent(
                        "api_google_login",
                        "success", "success"
                    )
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("google")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent(
                                "google",
                                firstLogin
                            )
                            AnalyticsHelper.setUserProperties(
                                "google",
                                session.userId
                            )
                        }
                        val broadcastIntent = Intent("com.splay.login.success")
                        val b = Bundle()
                        // The email is cleared before the session is parcelled, as it is for
                        // accountType 0 in the password path.
                        session.email = ""
                        b.putParcelable("com.valraren.gamesdk.user", session)
                        broadcastIntent.putExtras(b)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                        Utils.showWelcomeMessage(mContext, session.userName)
                        mContext.let {
                            if (!(it as Activity).isFinishing) {
                                requireActivity().setResult(Activity.RESULT_OK)
                                it.finish()
                            }
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -48")
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(
                        mContext,
                        response.optString("message"),
                        GgLockedAccountClickListener(this)
                    )
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -49")
                    val confirmMobileFragment: Fragment = ConfirmMobileFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    val data = Bundle()
                    data.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    data.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    confirmMobileFragment.arguments = data
                    transaction.replace(R.id.container, confirmMobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val msg = response.optString("message")
                    var logMsg = Utils.standardizeLog(msg)
                    AnalyticsHelper.sendEvent("api_google_login", "error", logMsg!!)
                    // Here the error dialog's button also calls SplayGameSDK logout(true) after
                    // dismissing, whereas the password path's dialog only dismisses.
                    val listener = DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        SplayGameSDK.getInstance().logout(true)
                    }
                    DialogManager.showPositiveDialog(
                        mContext, mContext.resources.getString(R.string.title_login_err),
                        msg,
                        listener
                    )
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    val logMsg = Utils.standardizeLog(e.message)
                    AnalyticsHelper.sendEvent("api_google_login", "error", logMsg!!)
                }
                Log.e(TAG, "#onLoginGGSuccess-Exception: " + e.message)
            }
        }
    }


    /**
     * Transport-failure listener passed to loginFacebook; tag becomes the analytics category. It
     * hides loading, records the failure, and always shows the maintenance message.
     */
    internal fun onLoginError(tag: String): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError ->
            hideLoading()
            // The else branch runs only when cause is non-null and message is non-empty, so
            // cause!! cannot fail there. Example: a VolleyError without a cause records the fixed
            // label "connection_error".
            if (error.cause == null || TextUtils.isEmpty(error.message)) {
                AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")
            } else {
                val logMsg = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent(tag, "connection_error", logMsg!!)
            }
            Toast.makeText(
                mContext,
                mContext.getString(R.string.maintain_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    companion object {
        /**
         * Request code that links signIn's startActivityForResult to the RC_SIGN_IN check in
         * onActivityResult.
         */
        private const val RC_SIGN_IN = 9001
    }
}
