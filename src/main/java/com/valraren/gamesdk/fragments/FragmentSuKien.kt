/*
 * Fetches a list of events over the network, shows them in a list and opens a detail fragment when
 * one is tapped. onCreateView binds the list and the empty-message text, then starts the request.
 * The success listener parses the JSON into listSuKien and builds the adapter, or shows the empty
 * message. A tap marks the event as read in shared preferences, recounts the unread events and
 * commits the detail fragment. listSuKien and sukienAdapter exist only after a successful
 * response, so the tap handler and getlistItem rely on that order.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R
import org.json.JSONObject

class FragmentSuKien : Fragment() {
    private lateinit var mContext: Context
    private val TAG = FragmentSuKien::class.java.simpleName

    private var mParent: View? = null

    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var listSuKien: ArrayList<Tintuc>
    private lateinit var lvTintuc: ListView
    private lateinit var tvSuKien: TextView
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var sukienAdapter: TintucAdapter

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // onCreateView reads mContext to get the preference helper, so it has to be set here
        // first.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_sukien, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        lvTintuc = mParent?.findViewById<ListView>(R.id.lvTintuc)!!
        tvSuKien = mParent?.findViewById<TextView>(R.id.tvSuKien)!!
        requestData()
        // Rows exist only after the success listener has filled listSuKien, so a tap always finds
        // the list set.
        lvTintuc.setOnItemClickListener { _, _, position, id ->
            val content: Tintuc = listSuKien[position]
            Log.i(TAG, "id = ${content.mId}")
            replaceFragmentDetail(content.mId)
        }
        return mParent
    }

    private fun replaceFragmentDetail(id: Int) {
        //chuyen fragment
        var fm: FragmentManager = childFragmentManager
        var ft: FragmentTransaction = fm.beginTransaction()
        val bundle = Bundle()
        // The event id goes to the detail fragment under the argument key "id".
        bundle.putInt("id", id)
        val detailFragment = Fragment_Detail()
        detailFragment.setArguments(bundle)
        ft.add(R.id.container_button_ingame, detailFragment).addToBackStack(null)
        // The id is stored under its own id as the key, so countSukien counts an event as read
        // when the stored value equals its id.
        SharedPrefHelper.writeInteger(activity!!, "${id}", id)
        sukienAdapter.notifyDataSetChanged()
        countSukien()
        ft.commit()
    }

    private fun requestData() {
        Log.i(TAG, "requestData - FragmentSuKien")
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataSukien(preferenceHelper!!.serviceId, onSuccessSuKien(), onFailedSuKien())
    }

    private fun onSuccessSuKien(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessSuKien = $response")
            // The answer may come after the player has left the screen
            if (activity == null) return@Listener
            listSuKien = SplayHelper.parseJsonObjectSukien(response)
            // An empty result hides the list and shows tvSuKien instead.
            if (listSuKien.size > 0) {
                lvTintuc.visibility = View.VISIBLE
                tvSuKien.visibility = View.GONE
                sukienAdapter = TintucAdapter(activity!!, listSuKien)
                lvTintuc.adapter = sukienAdapter
            } else {
                lvTintuc.visibility = View.GONE
                tvSuKien.visibility = View.VISIBLE
            }
        }
    }

    public fun getlistItem(): Int {
        Log.i(TAG, "getlistItem = ${listSuKien.size}")
        // This throws UninitializedPropertyAccessException if it is called before the first
        // successful response.
        return listSuKien.size
    }

    private fun onFailedSuKien(): Response.ErrorListener {
        return Response.ErrorListener { error -> Log.e(TAG, "onFailedSuKien = $error") }
    }

    // Stores how many events have not been opened yet
    private fun countSukien() {
        var count = 0
        for (content in listSuKien) {
            // Keys never written read as 0, so an event with id 0 also counts as read.
            val isRead = SharedPrefHelper.readInteger(activity, "${content.mId}", 0)
            if (isRead == content.mId) {
                count++
            }
        }
        // With 5 events of which 2 are marked read, this stores 3.
        SharedPrefHelper.writeInteger(activity!!, "count_sukien", listSuKien.size - count)
        Log.i("abd", "count_sukien = " + count)
    }
    override fun onResume() {
        super.onResume()
        Log.i("abd","vao day di")
    }
}
