package com.valraren.gamesdk.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class TintucGameAdapter(private val mContext: Context, private val mListTinTuc: ArrayList<Tintuc>) : BaseAdapter() {
    private val TAG = "TintucGameAdapter"

    override fun getCount(): Int {
        return mListTinTuc.size
    }

    override fun getItem(i: Int): Any? {
        return mListTinTuc[i]
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View? {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.item_tintuc, viewGroup, false)

        val imageView = rowView.findViewById<ImageView>(R.id.ivUrlimage)
        imageView.clipToOutline = true
        val textname = rowView.findViewById<TextView>(R.id.tvName)
        val textnamefull = rowView.findViewById<TextView>(R.id.tvNamefull)
        // An item counts as read when its id has been stored under its own id as key
        if (SharedPrefHelper.readInteger(mContext, "" + mListTinTuc[i].mId, 0) == mListTinTuc[i].mId) {
            textname.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            textnamefull.setTextColor(mContext.resources.getColor(R.color.tab_unfocus))
        } else {
            textname.setTextColor(mContext.resources.getColor(R.color.tintuc_unselect))
            textnamefull.setTextColor(mContext.resources.getColor(R.color.tintuc_unselect))
        }

        val url = mListTinTuc[i].mUrlImage
        Log.i(TAG, "mListKhoahoc.get(i).getUrlImage() = " + mListTinTuc[i].mUrlImage)
        Log.i(TAG, "url = $url")

        if (i == 0 && !TextUtils.isEmpty(mListTinTuc[i].mUrlImage)) {
            imageView.visibility = View.VISIBLE
            Glide.with(imageView.context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.banner_default)
                    .centerCrop()
                    .into(imageView)

        } else
            imageView.visibility = View.GONE

        textname.text = mListTinTuc[i].mName

        // Publish date is in seconds, the formatter expects milliseconds
        textnamefull.text = Utils.getDateForDetail(mListTinTuc[i].publishDateInt * 1000)

        return rowView
    }
}
