/*
 * Drives the SDK's in-game menu and its news detail pages under Robolectric, against the stub
 * server. Each test opens the menu through openMenu, clicks its views, and then waits with settle
 * until the expected lists, pages or dialogs appear. After initSdk, the watcher is added to the
 * SDK's Volley queue, where it keeps the unanswered set up to date. settle reads that set, so no
 * check can pass while a request is still in flight. opened turns each started activity into its
 * action and data string, so every assert compares a single line.
 */
package com.valraren.gamesdk

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Jobs 20 (the in-game menu: notices, news, ranking, contact buttons) and 21 (a news detail page, a banner's web view). */
class IngameMenuTest : SdkTestBase() {
    /** The SDK's requests not answered yet: a late answer to an earlier tab would replace the list shown. */
    private val unanswered = ConcurrentHashMap.newKeySet<Request<*>>()
    /**
     * Only the queued and finished events change the set. A request counts as unanswered from the
     * moment it is queued until Volley reports it finished, whatever its outcome.
     */
    private val watcher = RequestQueue.RequestEventListener { request, event ->
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) unanswered.add(request)
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) unanswered.remove(request)
    }

    /**
     * Runs the main looper with its clock moving (the dialogs are laid out, their lists fill) until [done] holds,
     * with every request answered, for five frames in a row.
     */
    private fun settle(done: () -> Boolean) {
        // calm counts frames in a row on which everything held. Any frame that fails resets it to
        // zero, so a list that fills and is then replaced by a late answer does not pass. For
        // example, true, true, false, then five trues takes eight frames.
        var calm = 0
        // assertTrue fails the test if waitUntil gives up before five calm frames in a row are
        // seen.
        assertTrue(waitUntil {
            // Each frame moves the paused main looper's clock on by 20 ms and runs whatever falls
            // due, so posted layout passes and delayed callbacks happen. Five calm frames are
            // therefore at least 100 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            calm = if (unanswered.isEmpty() && done()) calm + 1 else 0
            calm == 5
        })
    }

    /**
     * The menu and the detail page are framework DialogFragments, found by their tags in the
     * game's fragmentManager. The result is null once they are dismissed and removed.
     */
    private fun dialog(tag: String) = game.fragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun shown(tag: String): View? = dialog(tag)?.view

    /**
     * The order matters. initSdk creates the request queue, and the watcher must be on it before
     * the menu asks for anything. The in-game button preference becomes true asynchronously, so
     * the test waits for it before showing the menu.
     */
    private fun openMenu(): View {
        val sdk = initSdk()
        SplayNetworkHelper.requestQueue!!.addRequestEventListener(watcher)
        assertTrue(waitUntil { sdk.preferenceHelper!!.ingameButton })
        sdk.showIngameButtonActivity()
        // The txtThongBao view is taken as the sign that the menu's layout is in place.
        settle { shown("TAG_DIALOG")?.findViewById<View>(R.id.txtThongBao) != null }
        return shown("TAG_DIALOG")!!
    }

    /**
     * The id is looked up inside this root view, and !! fails at once if the shown tab lacks that
     * view.
     */
    private fun View.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Gives null while there is no pager or adapter yet, so a settle that compares it with 2 just
     * keeps waiting.
     */
    private fun View.pages() = findViewById<ViewPager>(R.id.viewpager)?.adapter?.count

    private fun View.firstPage(): View? = findViewById<ViewPager>(R.id.viewpager)?.getChildAt(0)

    /** How many items the list or spinner [id] holds, or null while it is not there. */
    private fun View.count(id: Int) = findViewById<android.widget.AdapterView<*>>(id)?.adapter?.count

    /**
     * Each call takes one intent off the shadow's queue of started activities, and gives null when
     * nothing has been started since the last call.
     */
    private fun opened(from: Activity = game): String? = shadowOf(from).nextStartedActivity?.let { "${it.action} ${it.dataString}" }

    @Test
    fun theMenuShowsNoticesNewsRankingAndContacts() {
        val menu = openMenu()
        settle { menu.pages() == 2 } // the two "button-in-game" banners
        // childCount counts only the pages the ViewPager has created. Both pages must exist, with
        // their banner images loaded, before anything is clicked.
        val pager = menu.findViewById<ViewPager>(R.id.viewpager)
        settle { pager.childCount == 2 && (0 until 2).all { pager.getChildAt(it).findViewById<ImageView>(R.id.ivBanner).drawable != null } } // 5's http image too

        val page = "https://services.example/page/"
        menu.click(R.id.btn_trangchu)
        assertEquals("${Intent.ACTION_VIEW} ${page}website", opened())
        menu.click(R.id.btn_ib_fb)
        assertEquals("${Intent.ACTION_VIEW} fb://facewebmodal/f?href=${page}fanpage", opened())
        menu.click(R.id.btn_group)
        assertEquals("${Intent.ACTION_VIEW} ${page}group", opened())
        menu.click(R.id.btn_chat)
        assertEquals("${Intent.ACTION_VIEW} fb://messaging/messenger", opened())
        menu.click(R.id.btn_cskh) // no CALL_PHONE yet: it is asked for, and nothing is dialled
        // Robolectric records the runtime permission request as an activity started for a result,
        // carrying the platform's request-permissions action. The result fed back below mimics the
        // system's answer, and the SDK then places the call.
        val ask = shadowOf(game).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.action)
        shadowOf(game.application).grantPermissions(Manifest.permission.CALL_PHONE) // the player allows: Android answers the asker
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            arrayOf(Manifest.permission.CALL_PHONE)).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals("${Intent.ACTION_CALL} tel:19001234", opened())
        // With the permission now held, a second click dials at once and asks nothing.
        menu.click(R.id.btn_cskh)
        assertEquals("${Intent.ACTION_CALL} tel:19001234", opened())

        menu.click(R.id.txtTinTuc)
        // The news tab fills its list from the stub server's three items.
        settle { menu.count(R.id.lvTintuc) == 3 }
        val news = menu.findViewById<ListView>(R.id.lvTintuc).adapter
        assertEquals(listOf("Update 1.2: new heroes", "Server S2 opens", "Maintenance notice"),
            (0 until 3).map { (news.getItem(it) as Tintuc).mName })

        menu.click(R.id.txtBXH)
        settle { menu.count(R.id.lvBXH) == 10 && menu.count(R.id.spServer) == 3 } // the first 10 of 14 roles, all servers
        val servers = menu.findViewById<Spinner>(R.id.spServer)
        assertEquals(listOf("Tất cả server", "S1 - Phoenix", "S2 - Dragon"), (0 until 3).map { servers.adapter.getItem(it) })
        // Picking index 2 asks for the role ranking of server id 2. settle waits for both that
        // parameter and the smaller list, so a late answer for all servers cannot satisfy it.
        servers.setSelection(2)
        settle { StubServer.lastParams("/spa/ranking/role")?.get("serverId") == "2" && menu.count(R.id.lvBXH) == 7 }
        // The guild ranking keeps the chosen server, so its request carries serverId 2 as well.
        menu.click(R.id.btnBangHoi)
        settle { StubServer.lastParams("/spa/ranking/group")?.get("serverId") == "2" && menu.count(R.id.lvBXH) == 3 }

        menu.click(R.id.btnClose)
        settle { dialog("TAG_DIALOG") == null }
    }

    @Test
    fun aNewsItemOpensItsDetailPageAndIsMarkedRead() {
        val menu = openMenu()
        menu.click(R.id.txtTinTuc)
        // childCount > 0 makes sure the ListView has laid out a row to click, not only that its
        // adapter holds three items.
        settle { menu.count(R.id.lvTintuc) == 3 && menu.findViewById<ListView>(R.id.lvTintuc).childCount > 0 }
        val news = menu.findViewById<ListView>(R.id.lvTintuc)
        news.performItemClick(news.getChildAt(0), 0, 0)
        settle { menu.findViewById<TextView>(R.id.txtDetail)?.text?.contains("Read more") == true }
        assertEquals("Update 1.2: new heroes", menu.findViewById<TextView>(R.id.txtTitle).text.toString())
        val detail = menu.findViewById<TextView>(R.id.txtDetail)
        (detail.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(detail)
        assertEquals("${Intent.ACTION_VIEW} https://services.example/page/news-1", opened()) // its link opens in the browser
        // The stored count reads 2 after this item is opened. The -1 is only the default returned
        // when the key is absent.
        assertEquals(2, SharedPrefHelper.readInteger(game, "count_tintuc", -1))
    }

    @Test
    fun answersThatComeAfterTheScreenIsLeftAreDropped() {
        // Each tab is left while its request is still out. The test passes only if the late
        // answers, which are delivered during the final settle, neither throw nor bring the dialog
        // back.
        val menu = openMenu()
        menu.click(R.id.txtBXH)
        settle { menu.count(R.id.lvBXH) == 10 }
        menu.click(R.id.btnBangHoi) // the guild ranking is asked for; before it comes, the player opens the news
        menu.click(R.id.txtTinTuc)
        // The news tab is a child fragment of the menu dialog. Committing it here, rather than
        // running the looper, keeps any answer from arriving before the close.
        dialog("TAG_DIALOG")!!.childFragmentManager.executePendingTransactions()
        menu.click(R.id.btnClose) // and closes the menu before the news come
        game.fragmentManager.executePendingTransactions()
        settle { dialog("TAG_DIALOG") == null }
    }

    @Test
    fun aDetailPageIsKeptWhenTheGameIsMadeAgainOpensAPlainHttpLinkAndBearsAMissingItem() {
        // The detail page is hosted in a fresh plain Activity, not the game, so recreate rebuilds
        // only that host.
        initSdk()
        SplayNetworkHelper.requestQueue!!.addRequestEventListener(watcher)
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        fun detail() = (host.get().fragmentManager.findFragmentByTag("TAG_DETAIL_DIALOG") as DialogFragment?)?.view?.findViewById<TextView>(R.id.txtDetail)
        // The page for item 2 fills its text asynchronously, which settle waits for.
        Utils.showDialogDetail(2, "", host.get())
        settle { detail()?.text?.contains("Read more") == true }
        host.recreate() // a rotation: Android makes the dialog again from its saved state
        // detail() finds the dialog by its tag on the rebuilt activity. Its text coming back shows
        // the item was restored from the saved state.
        settle { detail()?.text?.contains("Read more") == true }
        (detail()!!.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(detail())
        assertEquals("${Intent.ACTION_VIEW} http://forum.example/server-s2", opened(host.get()))

        Utils.showDialogDetail(99, "", game) // an item the server no longer has: the page stays empty
        // settle needs five calm frames with no request pending, so the empty title is a finished
        // result and not a page still loading.
        settle { shown("TAG_DETAIL_DIALOG")?.findViewById<TextView>(R.id.txtTitle)?.text?.isEmpty() == true }
    }

    @Test
    fun bannersOpenTheirNewsDetailOrTheirWebView() {
        val menu = openMenu()
        settle { menu.pages() == 2 && menu.firstPage() != null }
        menu.firstPage()!!.click(R.id.ivBanner) // banner 4 leads to news 1
        settle { shown("TAG_DETAIL_DIALOG")?.findViewById<TextView>(R.id.txtTitle)?.text?.isNotEmpty() == true }
        assertEquals("Update 1.2: new heroes", shown("TAG_DETAIL_DIALOG")!!.findViewById<TextView>(R.id.txtTitle)!!.text.toString())
        shown("TAG_DETAIL_DIALOG")!!.click(R.id.ibClose)
        // Closing the detail page closes the menu too, so both tags must be gone.
        settle { dialog("TAG_DETAIL_DIALOG") == null && dialog("TAG_DIALOG") == null }

        SplayGameSDK.getInstance().showImageActivityWhenCall() // the trigger banner opens in a web view
        // A new menu dialog is shown under the same tag, and its first page is the trigger banner.
        settle { shown("TAG_DIALOG")?.firstPage() != null }
        shown("TAG_DIALOG")!!.firstPage()!!.click(R.id.ivBanner)
        settle { shown("TAG_DETAIL_DIALOG")?.findViewById<WebView>(R.id.web_view) != null }
        val web = shown("TAG_DETAIL_DIALOG")!!.findViewById<WebView>(R.id.web_view)!!
        assertEquals("https://services.example/page/shop-sale", shadowOf(web).lastLoadedUrl)
        // This kind of detail page has a web view and no txtDetail, which is how it differs from a
        // news page.
        assertNull(shown("TAG_DETAIL_DIALOG")!!.findViewById<View>(R.id.txtDetail))
    }
}
