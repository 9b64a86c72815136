/*
 * Hosts the SDK's account screens, one fragment at a time in R.id.container, and chooses which one
 * to show from the launching intent's extras. onCreate and onNewIntent run the same selection
 * chain, so a relaunch with new extras swaps the screen without a new activity. onActivityResult
 * passes results down to the login screen nested inside AuthenFragment, or to the purchase screen
 * when it is on top. attachBaseContext applies the locale from LocaleManager, and onBackPressed
 * logs an analytics event when leaving the duplicate-username screen.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.DuplicateUsernameFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserStep1Fragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

class AuthenActivity : AppCompatActivity() {
    /**
     * Runtime simple class name, used here only as the log tag in onBackPressed.
     */
    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authen)
        // The keyboard starts hidden, and the window resizes when it opens so that input fields in
        // the fragments are not covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        try {
            // With no extras, the default login screen is placed.
            val bundle = intent.extras ?: Bundle()
            // Order of checks decides the screen. The two boolean flags are tested before
            // fragment_name, so a bundle with SPLAY_PROFILE_UPDATE true and fragment_name
            // "frag_payment" still shows RegisterGuestAccountFragment. Each flag must be present
            // and true.
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // A fragment already registered under this tag is reused, which is the case after
                // the activity is recreated. Otherwise a new one is built. Either way the whole
                // extras bundle becomes its arguments.
                val fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment") ?: RegisterGuestAccountFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment") ?: GuestUserInfoFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_payment")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment") ?: InApp1PurchaseFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_guest_register")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment") ?: RegisterGuestAccountFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_delete_user_input_password")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RemoveUserFragment") ?: RemoveUserFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RemoveUserFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_delete_user_info")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RemoveUserStep1Fragment") ?: RemoveUserStep1Fragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RemoveUserStep1Fragment").commit()
            } else {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // The default screen is an AuthenFragment stored under the tag "LoginFragment",
                // and it gets no arguments. onActivityResult relies on this pairing: it expects
                // AuthenFragment in the container and a LoginFragment under the same tag in its
                // child manager.
                val fragment = fragmentManager.findFragmentByTag("LoginFragment") ?: AuthenFragment()
                fragmentTransaction.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            // Any exception while choosing or committing is only printed. The container then keeps
            // whatever it held before, which is the bare layout on a first launch.
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes this.intent, read below, return the new extras instead
        // of the ones from the first launch.
        setIntent(intent)
        try {
            // Same selection chain as in onCreate. A new screen or a change in order must be made
            // in both methods or the two entry points will disagree.
            val bundle = this.intent.extras ?: Bundle()
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment") ?: RegisterGuestAccountFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment") ?: GuestUserInfoFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_payment")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment") ?: InApp1PurchaseFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_guest_register")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment") ?: RegisterGuestAccountFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_delete_user_input_password")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RemoveUserFragment") ?: RemoveUserFragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RemoveUserFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_delete_user_info")) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("RemoveUserStep1Fragment") ?: RemoveUserStep1Fragment()
                fragment.arguments = bundle
                fragmentTransaction.replace(R.id.container, fragment, "RemoveUserStep1Fragment").commit()
            } else {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = fragmentManager.findFragmentByTag("LoginFragment") ?: AuthenFragment()
                fragmentTransaction.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentManager = supportFragmentManager
        // Whatever fragment currently fills the container decides where the result is passed on.
        val fragment = fragmentManager.findFragmentById(R.id.container)
        if (fragment is AuthenFragment) {
            // The login screen lives in AuthenFragment's child fragment manager, so the activity
            // looks it up there and hands it the result directly.
            val loginFrg = fragment.childFragmentManager.findFragmentByTag("LoginFragment")
            if (loginFrg != null && loginFrg is LoginFragment) {
                loginFrg.onActivityResult(requestCode, resultCode, data)
            }
        }

        // Purchase results with RC_REQUEST_IAP reach InApp1PurchaseFragment only while it is the
        // fragment in the container. If another screen is showing, this method does nothing more
        // with them.
        if (requestCode == Constants.RC_REQUEST_IAP) {
            if (fragment is InApp1PurchaseFragment) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        // The context returned by LocaleManager.setLocale becomes this activity's base, so
        // resources loaded afterwards, including the layout in onCreate, follow that locale.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentById(R.id.container)
        if (fragment != null) {
            // The cancel event is logged only when the suggestion screen is on top; any other
            // fragment goes straight to the default back handling below.
            if (fragment is DuplicateUsernameFragment) {
                Log.i(TAG, "back in LoginFragment")
                // The event is logged before super.onBackPressed, while the duplicate-username
                // fragment is still the current one.
                AnalyticsHelper.logCustomEvent(this, "vtc_suggest_cancel")
            }
        } else {
            // An empty container is only logged as an error. The back press still goes through to
            // the default handling.
            Log.e(TAG, "fragment is null")
        }
        // Runs in every case, so back behaves as usual (pop the back stack or finish) after any
        // logging above.
        super.onBackPressed()
    }
}
