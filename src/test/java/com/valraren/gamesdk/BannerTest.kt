/*
 * Checks the once-a-day banner rule by counting banners per call. shown runs an SDK call, waits
 * for the banner request's answer, then reads how many pages the banner dialog's ViewPager holds
 * and closes the dialog. Days are changed by moving the default time zone, which restore puts back
 * after the test.
 */
package com.valraren.gamesdk

import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.android.volley.RequestQueue
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.splay.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

/** Job 22: the login and trigger banners show once a day per user. */
class BannerTest : SdkTestBase() {
    /**
     * Kept so that restore can undo the zone changes the test makes.
     */
    private val zone = TimeZone.getDefault()
    private val bannerAnswers = AtomicInteger()
    /**
     * Counts finished requests to the banner endpoint; it is added after initSdk and removed in
     * restore.
     */
    private val counter = RequestQueue.RequestFinishedListener<Any> {
        if ("dynamic-advertising" in it.url) bannerAnswers.incrementAndGet()
    }

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        VolleyHelper.requestQueue?.removeRequestFinishedListener(counter)
    }

    private fun dialogView(): View? = game.fragmentManager.findFragmentByTag("TAG_DIALOG")?.view

    /** Runs [call], then counts the banners it brought up and closes them (0: nothing opened). */
    private fun shown(call: () -> Unit): Int {
        val before = bannerAnswers.get()
        call()
        // Every call must send the request even when no banner then shows, or this wait fails.
        assertTrue(waitUntil { bannerAnswers.get() > before }) // the SDK's banner request was answered
        shadowOf(Looper.getMainLooper()).idle()
        // If no dialog is present after the main looper idles, the SDK showed nothing.
        val view = dialogView() ?: return 0
        assertTrue(waitUntil { view.findViewById<ViewPager>(R.id.viewpager).adapter != null })
        val count = view.findViewById<ViewPager>(R.id.viewpager).adapter!!.count
        view.findViewById<View>(R.id.btn_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, dialogView())
        return count
    }

    private fun sdk() = SplayGameSDK.getInstance()

    private fun logIn(username: String) {
        broadcasts.clear()
        logInRemembered(username) // the welcome shows the login banners (the in-game button is on)
    }

    @Test
    fun bannersShowOnceADayPerUser() {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12")) // today
        initSdk()
        VolleyHelper.requestQueue!!.addRequestFinishedListener(counter)
        assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo") != null && sdk().preferenceHelper!!.ingameButton })

        // player01's day runs as follows: two login banners, none the second time, one trigger
        // banner, then none.
        assertEquals(2, shown { logIn("player01") })
        assertEquals(0, shown { sdk().showImageActivityWhenLogin() })
        assertEquals(1, shown { sdk().showImageActivityWhenCall() })
        assertEquals(0, shown { sdk().showImageActivityWhenCall() })
        assertEquals(2, shown { logIn("buyer01") }) // another user
        assertEquals(1, shown { sdk().showImageActivityWhenCall() })

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14")) // the next day (26 hours ahead)
        assertEquals(2, shown { sdk().showImageActivityWhenLogin() })
        assertEquals(1, shown { sdk().showImageActivityWhenCall() }) // each kind has its own day
    }
}
