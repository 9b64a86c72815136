/*
 * Shows the game news list fetched from the server and opens a detail screen for the tapped item.
 * onCreateView inflates the layout, takes the preference and network singletons, starts the
 * request and sets the click listener. onSuccessTinTuc replaces listTinTuc and builds the adapter,
 * or shows tvTinTuc when the list is empty. A tap adds a Fragment_Detail through the child
 * fragment manager, marks the item as read in shared preferences, and then countTintuc stores how
 * many items remain unread; request errors are only logged.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucGameAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject

/***
 * Fragment thong tin ca tin tuc game
 */
class FragmentTinTucGame : Fragment() {

    private val TAG = javaClass.simpleName
    private var mParent: View? = null

    private lateinit var mNetworkHelper: SplayNetworkHelper

    private lateinit var listTinTuc: ArrayList<Tintuc>

    /*** Adapter hien thi danh sach tin tuc
     */
    private lateinit var tintucGameAdapter: TintucGameAdapter

    private var preferenceHelper: SplayPrefHelper? = null

    private lateinit var nwHelper: SplayNetworkHelper

    private lateinit var mContext: Context

    // View cua fragment
    private lateinit var lvTintuc: ListView
    private lateinit var tvTinTuc: TextView


    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // mContext must be set here, because onCreateView passes it to SplayPrefHelper.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mParent = inflater.inflate(R.layout.fragment_tintucgame, container, false)

        // preferenceHelper must be assigned before requestData, which reads serviceId from it.
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!

        lvTintuc = mParent!!.findViewById(R.id.lvTintuc)
        tvTinTuc = mParent!!.findViewById<TextView>(R.id.tvTinTuc)


        //Request danh sach ca tin tuc
        requestData()

        //bat su kien click vao item
        lvTintuc.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val tintuc: Tintuc = listTinTuc.get(position)
            // position indexes listTinTuc directly because the adapter is built from that same
            // list.
            Log.i("sonnt", "id = " + tintuc.mId)
            // mo chi tiet tin tuc duoc chon
            replaceFragmentDetail(tintuc.mId)
        }
        return mParent
    }

    /**
     * Mo Fragment_Detail cho tin tuc duoc chon va danh dau da xem
     */
    private fun replaceFragmentDetail(id: Int) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        val bundle = Bundle()
        // The detail fragment receives the item id under the key "id".
        bundle.putInt("id", id)
        val detailFragment = Fragment_Detail()
        detailFragment.setArguments(bundle)
        // The detail is added over container_button_ingame rather than replacing it, and
        // addToBackStack lets Back remove it again.
        ft.add(R.id.container_button_ingame,detailFragment).addToBackStack(null)
        // The read marker uses the id's decimal string as the key and the id as the value, e.g.
        // item 42 is stored as "42" -> 42, which is the match countTintuc looks for.
        SharedPrefHelper.writeInteger(getActivity()!!,"" +id,id)
        // Redraws the rows so the adapter can show the new read state.
        tintucGameAdapter.notifyDataSetChanged()

        // Must run after the write above so the just-opened item already counts as read.
        countTintuc()
        ft.commit()
    }

    /**
     * Request danh sach ca tin tuc
     */
    private fun requestData() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataTinTuc(preferenceHelper!!.serviceId, onSuccessTinTuc(), onFailedTinTuc())
    }


    /**
     * Xu ly danh sach tin tuc server tra ve
     */
    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i("sonnt", "onSuccessTinTuc = $response")
            // The answer may come after the player has left the screen
            if (getActivity() == null) return@Listener
            // Each response replaces the whole list rather than appending to it.
            listTinTuc = SplayHelper.parseJsonObjectTinTuc(response)
            if (listTinTuc.size>0){
                lvTintuc.setVisibility(View.VISIBLE)
                tvTinTuc.setVisibility(View.GONE)
                // The adapter exists only for a non-empty list; otherwise the list view is hidden,
                // so no row can be tapped.
                tintucGameAdapter = TintucGameAdapter(getActivity()!!, listTinTuc)
                lvTintuc.setAdapter(tintucGameAdapter)
            }else{
                lvTintuc.setVisibility(View.GONE)
                tvTinTuc.setVisibility(View.VISIBLE)
            }

        }
    }

    /**
     * Xu ly loi khi lay danh sach tin tuc
     */
    private fun onFailedTinTuc(): Response.ErrorListener {
        // On failure both views keep the visibility the layout gives them.
        return Response.ErrorListener { error ->
            Log.e("sonnt", "onFailedTinTuc = $error")
        }
    }


    /**
     * Counts items whose stored marker equals their id and saves the remainder under
     * "count_tintuc", e.g. 5 items with 2 marked store 3.
     */
    private fun countTintuc(){
        var readCount:Int = 0
        for (tintuc in listTinTuc) {
            if(SharedPrefHelper.readInteger(activity, "" + tintuc.mId,0)==tintuc.mId){
                readCount+=1
            }
        }
        SharedPrefHelper.writeInteger(getActivity()!!,"count_tintuc", (listTinTuc.size-readCount))
        Log.i("abd","count_sukien = " +readCount)
    }

    override fun onResume() {
        super.onResume()
        Log.i("abd","vao day di")
    }
}
