/*
 * These tests cover Google and Facebook login on the login screen and Facebook invite and post.
 * The Facebook library runs inside Robolectric's sandbox, with its GraphRequest connections opened
 * as on Android. FacebookActivity is built from the intent its caller started for a result. The
 * Facebook app's answer or the web dialog's redirect is then played into it, and its result goes
 * back to the login screen or, for invite and post, to SplayGameSDK.handleActivityResult. The
 * SDK's listener answers are collected in answers, in the order they arrive.
 */
package com.valraren.gamesdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.internal.WebDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Jobs 9, 10, 26: Google and Facebook login on the login screen, Facebook invite and post. */
@Config(instrumentedPackages = ["com.facebook"], shadows = [SocialLoginTest.AndroidGraphConnection::class])
class SocialLoginTest : SdkTestBase() {
    /** Android's HttpURLConnection sends a GET as it is in chunked streaming mode, the JVM's refuses to: Facebook's
     *  GraphRequest sets that mode on every connection, so here its connections are opened as on Android. */
    @Implements(GraphRequest::class)
    class AndroidGraphConnection {
        companion object {
            @JvmStatic @Implementation
            fun createConnection(url: URL) = (url.openConnection() as HttpURLConnection).apply {
                // The shadow replaces createConnection whole, so its two headers are set here, and
                // chunked streaming mode is never turned on.
                setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion())
                setRequestProperty("Accept-Language", Locale.getDefault().toString())
            }
        }
    }

    /**
     * Listener answers are kept as strings such as "R1 to 2" and compared in order at the end of a
     * test.
     */
    private val answers = mutableListOf<String>()

    /** Android grants the manifest's INTERNET permission at install; Facebook's dialogs check it. */
    @Before
    fun installed() = shadowOf(game.application).grantPermissions(Manifest.permission.INTERNET)

    /**
     * Returns null if no login success arrives within waitUntil's time.
     */
    private fun loggedInUser(): SplaySession? {
        waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null }
        return broadcast(SplayAction.LOGIN_SUCCESS_ACTION)?.getParcelableExtra("com.valraren.gamesdk.user")
    }

    /** Runs the FacebookActivity that [caller] started for a result, lets [play] answer as Facebook would, and returns
     *  the started request with FacebookActivity's result. */
    private fun facebook(caller: Activity, play: (FacebookActivity) -> Unit): Triple<IntentForResult, Int, Intent?> {
        // The caller's next request for a result is FacebookActivity's intent, and it is consumed
        // here.
        val started = shadowOf(caller).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(FacebookActivity::class.java, started.intent)
        // The calling activity is set before setup runs the lifecycle, so the screen has a caller
        // to return its result to.
        shadowOf(screen.get()).setCallingActivity(caller.componentName)
        val facebook = screen.setup().get()
        play(facebook)
        // The result code and intent are read only after the screen has finished.
        waitUntil { facebook.isFinishing }
        return Triple(started, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)
    }

    /** The Facebook app (which FacebookActivity tries first) answers its login with user 3001's token. */
    private val facebookAppLogsIn: (FacebookActivity) -> Unit = { facebook ->
        val signed = "sig." + Base64.encodeToString("{\"user_id\":\"3001\"}".toByteArray(), Base64.NO_WRAP)
        shadowOf(facebook).receiveResult(shadowOf(facebook).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("access_token", "fb-token-1").putExtra("expires_in", "3600")
                .putExtra("granted_scopes", "email,public_profile").putExtra("signed_request", signed))
    }

    /** Facebook's web dialog page leaves for [redirect], as it does when the player is done. */
    private fun webPageAnswers(redirect: String): (FacebookActivity) -> Unit = {
        fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it is WebDialog && it.isShowing }
        waitUntil { dialog() != null }
        val page = webView(dialog()!!.window!!.decorView)!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect)
    }

    /**
     * Searches the view tree depth first for the first WebView, returning null when there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** The game forwards its activity results to the SDK, as the SDK asks. */
    private fun Triple<IntentForResult, Int, Intent?>.toGame() = SplayGameSDK.handleActivityResult(first.requestCode, second, third)

    @Test
    fun googleSignInLogsInItsAccount() {
        val authen = openLoginScreen()
        tap(authen.findViewById(R.id.btn_gg))
        val signIn = shadowOf(authen).nextStartedActivityForResult
        // Google's sign-in screen answers the account the player picked (zaa: the library's factory of an account).
        val picked = GoogleSignInAccount.zaa("2001", null, "gg@mail.example", "GG Player", null, null, null, 0L, "2001", emptySet())
        shadowOf(authen).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", picked))
        // The SDK names a Google user _gg followed by the account id, giving _gg2001 here.
        assertEquals("_gg2001", loggedInUser()?.userName)
        assertEquals("gg@mail.example", StubServer.account("_gg2001")?.get("email"))
        assertTrue(authen.isFinishing)
    }

    @Test
    fun facebookLoginLogsInItsAccount() {
        // The stub maps fb-token-1 to user 3001, the token the Facebook app's answer carries.
        StubServer.addFacebookUser("fb-token-1", "3001", "FB Player", "fb@mail.example")
        val authen = openLoginScreen()
        tap(authen.findViewById(R.id.btn_fb))
        val (started, code, result) = facebook(authen, facebookAppLogsIn)
        // FacebookActivity's result is delivered to the login screen, as Android would deliver it.
        shadowOf(authen).receiveResult(started.intent, code, result)
        assertEquals("_fb3001", loggedInUser()?.userName)
        assertEquals("fb@mail.example", StubServer.account("_fb3001")?.get("email"))
        assertTrue(authen.isFinishing)
    }

    @Test
    fun inviteFacebookReportsTheRequestAndItsRecipients() {
        initSdk().inviteFacebook(game, object : OnInviteFacebookListener {
            override fun onSuccess(requestId: String?, numberOfPpl: Int) { answers.add("$requestId to $numberOfPpl") }
            override fun onError(message: String?) { answers.add("error $message") }
        })
        // Invite first logs in to Facebook and then shows the request web dialog; each
        // FacebookActivity result is passed on to the SDK.
        facebook(game, facebookAppLogsIn).toGame()
        // The redirect names request R1 and two recipients, to[0] and to[1], so onSuccess receives
        // 2.
        facebook(game, webPageAnswers("fbconnect://success?request=R1&to%5B0%5D=3002&to%5B1%5D=3003")).toGame()
        assertEquals(listOf("R1 to 2"), answers)
    }

    @Test
    fun postFacebookReportsThePostAndACancel() {
        val sdk = initSdk()
        val listener = object : OnPostFacebookListener {
            override fun onSuccess(message: String?) { answers.add(message!!) }
            override fun onError(message: String?) { answers.add("error $message") }
        }
        sdk.postFacebook("https://services.example/page/website", game, listener)
        // A post_id in the redirect gives onSuccess "Success", and the cancel redirect below gives
        // onError "cancel".
        facebook(game, webPageAnswers("fbconnect://success?post_id=3001_1")).toGame()
        sdk.postFacebook("https://services.example/page/website", game, listener)
        facebook(game, webPageAnswers("fbconnect://cancel")).toGame()
        assertEquals(listOf("Success", "error cancel"), answers)
    }
}
