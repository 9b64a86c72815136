/*
 * Shows a ranking screen with up to three tabs (type codes 1, 2 and 3) and loads each tab's rows
 * over the network into one ListView. Boolean preferences decide which tabs are visible.
 * onCreateView hides the disabled tabs, focuses and loads the first visible one, and wires each
 * button to restyle the tabs and call requestData. requestData sends the list request for the
 * given type and server, and on its first call it also fetches the server list that fills the
 * Spinner. POSITION_TYPE and VALUE_SERVERID hold what the screen is showing, and each success
 * listener compares its own type and server against them so that answers which no longer apply are
 * dropped.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import com.android.volley.Response
import com.valraren.gamesdk.adapter.BXHAdapter
import com.valraren.gamesdk.adapter.BXHBangHoiAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

class FragmentBXH : Fragment() {
    private val TAG = javaClass.simpleName
    private lateinit var mContext: Context
    private var mParent: View? = null
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var btnLucChien: Button
    private lateinit var btnBangHoi: Button
    private lateinit var btnCapDo: Button
    private lateinit var lvBXH: ListView
    private lateinit var llItemBXH: LinearLayout
    private lateinit var tvTenNhanVat: TextView
    private lateinit var tvVip: TextView
    private lateinit var spServer: Spinner
    private lateinit var ivImageSpinner: ImageView
    private lateinit var rlSpinner: RelativeLayout
    /**
     * Code of the tab on screen: 1 for btnLucChien, 2 for btnCapDo and 3 for btnBangHoi. Success
     * listeners discard any response whose type differs from it.
     */
    var POSITION_TYPE = 1
    /**
     * Server id sent with each list request. It stays 0 until a Spinner selection replaces it with
     * that server's serverId.
     */
    var VALUE_SERVERID = 0
    /**
     * Becomes true after the first server-list request, so later requestData calls neither refetch
     * the list nor reattach the Spinner listener.
     */
    private var REQUEST_SERVER = false
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Kept as the Context for preferences, colours and BXHAdapter; the non-null assertion
        // throws if the fragment is attached without an activity.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_bxh, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        btnLucChien = mParent!!.findViewById(R.id.btnLucChien)
        btnBangHoi = mParent!!.findViewById(R.id.btnBangHoi)
        btnCapDo = mParent!!.findViewById(R.id.btnCapDo)
        lvBXH = mParent!!.findViewById(R.id.lvBXH)
        llItemBXH = mParent!!.findViewById(R.id.llItemBXH)
        tvTenNhanVat = mParent!!.findViewById(R.id.tvTenNhanVat)
        tvVip = mParent!!.findViewById(R.id.tvVip)
        spServer = mParent!!.findViewById(R.id.spServer)
        ivImageSpinner = mParent!!.findViewById(R.id.ivImageSpinner)
        rlSpinner = mParent!!.findViewById(R.id.rlSpinner)
        // Clips drawing to each view's outline, which is taken from its background.
        ivImageSpinner.clipToOutline = true
        rlSpinner.clipToOutline = true
        // These checks must run before the focus choice below, because that choice reads which
        // buttons are still visible.
        checkShowButtonLucChien()
        checkShowButtonBangHoi()
        checkShowButtonCapDo()
        // Focus the first visible ranking tab and load its data
        if (btnLucChien.isVisible) {
            Log.i(TAG,"btnLucChien focus")
            btnLucChien.requestFocus()
            requestData(1, VALUE_SERVERID)
            // POSITION_TYPE is set after the request is sent, but the success listener only runs
            // once the response arrives, so by then the field already matches the type passed in.
            POSITION_TYPE = 1
        } else if (btnBangHoi.isVisible) {
            Log.i(TAG,"btnBangHoi focus")
            btnBangHoi.requestFocus()
            btnBangHoi.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            btnBangHoi.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
            requestData(3, VALUE_SERVERID)
            POSITION_TYPE = 3
        } else {
            Log.i(TAG,"btnCapDo focus")
            btnCapDo.requestFocus()
            btnCapDo.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            btnCapDo.setBackground(mContext.resources.getDrawable(R.drawable.button_default_click))
            requestData(2, VALUE_SERVERID)
            POSITION_TYPE = 2
        }
        // Each click listener gives the chosen button the click background and focus colour and
        // resets the other two. It then sets the column headers and reloads the list with the
        // current server id.
        btnLucChien.setOnClickListener {
            Log.d(TAG, "click lucchien")
            val activity: Activity = getActivity()
            btnLucChien.setBackground(activity.getResources().getDrawable(R.drawable.button_default_click))
            btnBangHoi.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(activity.getResources().getColor(R.color.txt_color_focus))
            btnBangHoi.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            tvTenNhanVat.setText("Tên nhân vật")
            tvVip.setText("Vip")
            requestData(1, VALUE_SERVERID)
            POSITION_TYPE = 1
        }
        btnCapDo.setOnClickListener {
            Log.d(TAG, "click capdo")
            val activity: Activity = getActivity()
            btnLucChien.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnCapDo.setBackground(activity.getResources().getDrawable(R.drawable.button_default_click))
            btnCapDo.setTextColor(activity.getResources().getColor(R.color.txt_color_focus))
            btnLucChien.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            tvTenNhanVat.setText("Tên nhân vật")
            tvVip.setText("Vip")
            requestData(2, VALUE_SERVERID)
            POSITION_TYPE = 2
        }
        btnBangHoi.setOnClickListener {
            Log.d(TAG, "click banghoi")
            val activity: Activity = getActivity()
            btnLucChien.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnBangHoi.setBackground(activity.getResources().getDrawable(R.drawable.button_default_click))
            btnCapDo.setBackground(activity.getResources().getDrawable(R.drawable.button_default_normal))
            btnCapDo.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            btnLucChien.setTextColor(activity.getResources().getColor(R.color.txt_color_unfocus))
            btnBangHoi.setTextColor(activity.getResources().getColor(R.color.txt_color_focus))
            // The group ranking uses its own column headers, the leader name and the group name,
            // in place of the character name and Vip.
            tvTenNhanVat.setText("Bang chủ")
            tvVip.setText("Tên bang")
            requestData(3, VALUE_SERVERID)
            POSITION_TYPE = 3
        }
        return mParent
    }

    private fun checkShowButtonLucChien() {
        // A tab stays visible only when its preference flag is true; a missing key counts as false
        // and hides the tab.
        if (!SharedPrefHelper.readBoolean(getActivity(), "rankPower", false)) {
            btnLucChien.setVisibility(View.GONE)
        }
    }

    private fun checkShowButtonBangHoi() {
        if (!SharedPrefHelper.readBoolean(getActivity(), "rankGroup", false)) {
            btnBangHoi.setVisibility(View.GONE)
        }
    }

    private fun checkShowButtonCapDo() {
        if (!SharedPrefHelper.readBoolean(getActivity(), "rankLevel", false)) {
            btnCapDo.setVisibility(View.GONE)
        }
    }

    /**
     * Shows the extra header row llItemBXH only in landscape, then routes the request by type.
     * Types 1 and 2 share one endpoint that receives the type, and any other value goes to the
     * group endpoint, which takes no type. Both calls pass the service id from preferences, and
     * both success listeners capture type and serverID for the staleness check.
     */
    fun requestData(type: Int, serverID: Int) {
        // Fetches the shared network helper again on each call; the non-null assertion throws if
        // getInstance returns null.
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        val activity: Activity = getActivity()
        if (Utils.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            llItemBXH.setVisibility(View.VISIBLE)
        } else {
            llItemBXH.setVisibility(View.GONE)
        }
        when (type) {
            1, 2 -> mNetworkHelper.requestDataBXHLucChien(type, serverID, preferenceHelper!!.serviceId, onSuccessBXH(type, serverID), onFailedBXH())
            else -> mNetworkHelper.requestDataBXHBangHoi(serverID, preferenceHelper!!.serviceId, onSuccessBXHBangHoi(type, serverID), onFailedBXH())
        }
        // The server list is only fetched once
        if (!REQUEST_SERVER) {
            // This listener fills the Spinner and installs the selection listener, which calls
            // back into requestData.
            mNetworkHelper.requestDataBXHServer(preferenceHelper!!.serviceId, onSuccessBXHListServer(), onFailedBXH())
            REQUEST_SERVER = true
        }
    }

    /**
     * Builds a listener bound to one request's type and server. For example, a type 1 answer that
     * arrives after the user switched to tab 2 finds POSITION_TYPE equal to 2 and is ignored.
     */
    private fun onSuccessBXH(type: Int, serverID: Int): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i(TAG, "onSuccessBXH = " + response)
            // An answer for a tab or server left since is not shown
            if (type != POSITION_TYPE || serverID != VALUE_SERVERID) return@Listener
            try {
                val listBXH = SplayHelper.parseJsonObjectBXH(response)
                // A null result leaves the current adapter in place; an empty one clears the rows.
                if (listBXH != null) {
                    val adapter = BXHAdapter(mContext, listBXH, type)
                    lvBXH.setAdapter(adapter)
                }
            } catch (e: Exception) {
                // Parsing or adapter errors are only logged, so the list keeps its previous rows.
                Log.i(TAG, "onSuccessBXH - Exception " + e.message)
            }
        }
    }

    /**
     * One listener of this kind is passed to every request. Failures are only logged, so the list
     * and the Spinner keep their previous content.
     */
    private fun onFailedBXH(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e(TAG, "onFailedBXH = " + error)
        }
    }

    private fun onSuccessBXHBangHoi(type: Int, serverID: Int): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i(TAG, "onSuccessBXHBangHoi = " + response)
            if (type != POSITION_TYPE || serverID != VALUE_SERVERID) return@Listener
            val listBXHBangHoi = SplayHelper.parseJsonObjectBXHBangHoi(response)
            // The answer may come after the player has left the screen
            val activity: Activity = getActivity() ?: return@Listener
            // The adapter gets the current activity as its context, whereas onSuccessBXH uses
            // mContext.
            val adapter = BXHBangHoiAdapter(activity, listBXHBangHoi)
            lvBXH.setAdapter(adapter)
        }
    }

    /**
     * Turns the server response into a list of names for the Spinner. It keeps listServer so that
     * a selected name can be mapped back to its serverId.
     */
    private fun onSuccessBXHListServer(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i(TAG, "onSuccessBXHListServer = " + response)
            try {
                val listServer: List<Server> = SplayHelper.parseJsonObjectBXHServer(response)
                val listNameServer = ArrayList<String>()
                for (server in listServer) {
                    listNameServer.add(server.serverName)
                }
                // If the fragment is detached, the adapter is skipped but the selection listener
                // below is still set.
                if (getActivity() != null) {
                    val activity: Activity = getActivity()
                    val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, listNameServer)
                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
                    spServer.setAdapter(adapter)
                }
                spServer.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        for (item in listServer) {
                            // Matches by name, not by index. If two servers share a name, each
                            // match sends a request and VALUE_SERVERID ends on the last one, so
                            // only that server's response passes the staleness check. The reload
                            // keeps the tab currently shown.
                            if (listNameServer[position] == item.serverName) {
                                VALUE_SERVERID = item.serverId
                                requestData(POSITION_TYPE, VALUE_SERVERID)
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                })
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessBXHListServer - Exception = " + e.message)
            }
        }
    }
}
