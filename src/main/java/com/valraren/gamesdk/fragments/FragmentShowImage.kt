/*
 * Fetches the service's banners when its view is created, then either fills the pager or closes
 * the SDK dialog. The Volley reply goes to onSuccessBanner, which keeps only banners whose seen
 * flag is still 0, sets the adapter and then writes 1 for each of them. An error reply or an empty
 * list closes the dialog. seenKey ties the flag to the current userId, so another player on the
 * device still sees the same banners.
 */
package com.valraren.gamesdk.fragments

import android.app.DialogFragment
import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R
import org.json.JSONObject

/**
 * Banner popup of IngameButtonDialog for argument "type" ("popup" at login, "trigger-banner" on
 * call). It shows the banners of that type the user has not seen today and marks them seen under
 * "<userId>_<bannerId>" (the key SplayGameSDK resets each day); with none left it closes the dialog.
 */
class FragmentShowImage : Fragment() {

    private val TAG = this.javaClass.simpleName

    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var viewPager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mParent = inflater.inflate(R.layout.fragment_show_image, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(activity)
        viewPager = mParent.findViewById(R.id.viewpager)
        viewPager.clipToOutline = true
        mParent.findViewById<ImageButton>(R.id.btn_close).setOnClickListener { closeDialog() }
        SplayNetworkHelper.getInstance()!!.requestDataBanner(
            preferenceHelper!!.serviceId,
            onSuccessBanner(),
            Response.ErrorListener { error ->
                Log.e(TAG, "onFailedBanner = $error")
                closeDialog()
            }
        )
        return mParent
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            if (activity == null) {
                return@Listener
            }
            // Without a "type" argument the popup banners are shown.
            val type = arguments?.getString(Constants.TYPE) ?: Constants.TYPE_POPUP
            val banners = ArrayList<Banner>()
            for (banner in SplayHelper.parseJsonObjectListUrlShowImage(type, response)) {
                // With userId "u1" and banners 3 and 5, where "u1_3" is already 1, only banner 5
                // is shown.
                if (SharedPrefHelper.readInteger(activity, seenKey(banner), 0) == 0) {
                    banners.add(banner)
                }
            }
            if (banners.isEmpty()) {
                closeDialog()
                return@Listener
            }
            // The pager's size is read now, after layout, and handed to the adapter for its pages.
            viewPager.adapter = CustomPagerAdapter(activity, banners, childFragmentManager, viewPager.width, viewPager.height)
            // Marked only after the adapter is set, so only a banner actually offered counts as
            // seen; the next reply the same day finds none left and closes the dialog.
            banners.forEach { markSeen(it) }
        }
    }

    private fun seenKey(banner: Banner): String {
        return preferenceHelper!!.userId + "_" + banner.id
    }

    private fun markSeen(banner: Banner) {
        if (activity != null) {
            SharedPrefHelper.writeInteger(activity, seenKey(banner), 1)
        }
    }

    /**
     * Dismisses the dialog the SDK shows under "TAG_DIALOG", as the other in-game screens do. A
     * reply may arrive after the host saved its state, hence allowing state loss.
     */
    private fun closeDialog() {
        val prev = activity?.fragmentManager?.findFragmentByTag(Constants.TAG_DIALOG)
        if (prev != null) {
            (prev as DialogFragment).dismissAllowingStateLoss()
        }
    }
}
