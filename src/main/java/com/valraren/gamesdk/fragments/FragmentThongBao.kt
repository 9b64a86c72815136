/*
 * Shows notice banners fetched over the network in a ViewPager, with a row of dot indicators and
 * automatic paging. onCreateView issues the banner request through SplayNetworkHelper, using the
 * service id from SplayPrefHelper, then looks up the pager and dot views and creates the Handler.
 * The success listener builds the adapter and starts the auto-advance runnable; the failure
 * listener shows a single placeholder page instead. The shared page field links the runnable, the
 * page-change listener and the dots, and onPause and onResume stop and restart the runnable.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import org.json.JSONObject

class FragmentThongBao : Fragment() {

    /**
     * The log tag is the runtime class's simple name.
     */
    private val TAG = this.javaClass.simpleName

    private var preferenceHelper: SplayPrefHelper? = null
    private var mParent: View? = null

    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var mContext: Context

    private lateinit var viewPager: ViewPager
    private lateinit var layout_dot: LinearLayout
    private lateinit var dot: Array<TextView?>
    private var pagerAdapter: CustomPagerAdapter? = null
        /**
         * This holds the index of the current pager page. Both the runnable and onPageSelected
         * write it, so auto-advance continues from a page the user swiped to.
         */
        var page = 0
    private lateinit var handler: Handler
    /**
     * This is the delay in milliseconds before the first auto-advance and between later ones.
     */
    private var delay = 3000
    // Advances the banner pager every [delay] ms and reschedules itself
    var runnable = object : Runnable {
        override fun run() {
            if (pagerAdapter != null) {
                // Wraps to the first page after the last one. With 3 banners, successive runs
                // set page to 1, 2, then 0.
                if (page >= pagerAdapter!!.count - 1) {
                    page = 0
                } else {
                    page += 1
                }
            } else {
                // Without an adapter there is no count to wrap on, so page only counts upward.
                page += 1
            }
            viewPager.setCurrentItem(page, true)
            // Posting itself again keeps the loop running until removeCallbacks is called in
            // onPause or onResume.
            handler.postDelayed(this, delay.toLong())
        }
    }
    private lateinit var  nwHelper: SplayNetworkHelper

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // mContext must be set before onCreateView, which passes it to SplayPrefHelper. The !!
        // throws if activity is null.
        mContext = activity!!
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        mParent = inflater.inflate(R.layout.fragment_thongbao, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!

        // The request goes out before viewPager, layout_dot and handler are assigned. The
        // listeners read these lateinit fields, so they must be set by the time a response is
        // delivered.
        requestDataBanner()
        viewPager = mParent!!.findViewById(R.id.viewpager)
        layout_dot = mParent!!.findViewById(R.id.layout_dot)
        // This clips the pager's content to the view's outline.
        viewPager.clipToOutline = true
        handler = Handler()
        return mParent
    }

    // -------------------- Get list banner -------------------------------------------------------
    private fun requestDataBanner() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataBanner(
                preferenceHelper!!.serviceId,
                onSuccessBanner(),
                onFailedBanner()
        )
    }

    /**
     * The response is parsed with Constants.TYPE_BUTTON_IN_GAME. A null result leaves the pager
     * empty, and auto-advance is not started.
     */
    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i("devlog", "onSuccessBanner = $response")
            val listUrlThongBao =
                    SplayHelper.parseJsonObjectListUrlThongBao(Constants.TYPE_BUTTON_IN_GAME, response!!)
            if (listUrlThongBao != null) {
                addViewPager(listUrlThongBao)
                // This schedules the first auto-advance one delay after the pages appear.
                handler.postDelayed(runnable, delay.toLong())
            }
        }
    }

    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e("devlog", "onFailedBanner = $error")

            // An empty list sends addViewPager into its placeholder branch, which shows the
            // placeholder as the only page.
            val list = ArrayList<Banner>()
            addViewPager(list)
        }
    }

    private fun addViewPager(arrayList: ArrayList<Banner>?) {
        // A non-null empty list gets one placeholder banner, shown as the only page. A null list
        // falls through to the else branch, where the exception is caught and logged.
        if (arrayList != null && arrayList.size == 0) {
            Log.i(TAG, "addViewPager")
            val banner = Banner(100, "", "https://i.imgur.com/SHA3xHZ.jpeg", "", 1, "browser")
            arrayList.add(banner)
            addViewPager(arrayList)
        } else {
            try {
                // These sizes are read when the response arrives. Before the pager has been laid
                // out, View reports 0 for both.
                val widthViewPager = viewPager.width
                val heightViewPager = viewPager.height
                val arrayListBanner = ArrayList<Banner>()
                for (banner in arrayList!!) {
                    arrayListBanner.add(banner)
                }

                Log.i(TAG, "arrayListBanner.size = " + arrayListBanner.size)
                if (arrayListBanner.size == 0) {
                    Log.i(TAG, "addViewPager - arrayListBanner")
                    val banner1 =
                            Banner(100, "", "https://i.imgur.com/SHA3xHZ.jpeg", "", 1, "browser")
                    arrayListBanner.add(banner1)
                }
                Log.i(TAG, "arrayListBanner.size1 = " + arrayListBanner.size)
                // activity!! throws if the fragment is no longer attached. The catch below logs
                // that case instead of crashing.
                pagerAdapter = CustomPagerAdapter(
                        activity!!,
                        arrayListBanner,
                        childFragmentManager,
                        widthViewPager,
                        heightViewPager
                )
                viewPager.adapter = pagerAdapter
                // Page 0 is highlighted first, to match the pager's starting page.
                addDot(0, arrayListBanner)
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        // Recording the selected position here lets the next runnable step
                        // continue from the page now showing.
                        page = position
                        addDot(page, arrayListBanner)
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })
            } catch (e: Exception) {
                Log.e(TAG, "Exception - addViewPager = " + e.message)
            }

        }
    }

    /**
     * Rebuilds the indicator row with one bullet per banner. Every bullet is drawn gray, and then
     * the one at page_position is recoloured. For example, with 3 banners and page_position 1,
     * three gray bullets are added and the second turns tintuc_unselect.
     */
    internal fun addDot(page_position: Int, arrayList: ArrayList<Banner>) {
        try {
            Log.i(TAG, "addDot - arrayList = " + arrayList.size)
            // The array is pre-filled so its size matches the banner list. The loop then replaces
            // each entry.
            dot = Array<TextView?>(arrayList.size) { TextView(activity) }
            layout_dot.removeAllViews()

            for (i in dot.indices) {
                if (activity != null) {
                    dot[i] = TextView(activity)
                    dot[i]!!.text = Html.fromHtml("&#8226;")
                    dot[i]!!.textSize = 45f
                    dot[i]!!.setTextColor(resources.getColor(R.color.gray))

                    layout_dot.addView(dot[i])
                }
            }
            if (activity != null) {
                // A page_position outside the banner list's range throws here, and the catch logs
                // it.
                dot[page_position]!!.setTextColor(resources.getColor(R.color.tintuc_unselect))
            }
        } catch (e: Exception) {
            Log.i(TAG, "addDot - Exception = " + e.message)
        }

    }

    override fun onResume() {
        super.onResume()
        // Auto-advance starts again once the banners are there
        if (pagerAdapter != null) {
            // Removing the callback before posting leaves only one pending copy of the runnable,
            // so the paging speed does not double after repeated resumes.
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, delay.toLong())
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops auto-advance while paused. onResume reschedules it.
        handler.removeCallbacks(runnable)
    }

}
