/*
 * Builds one list row per BXHBangHoi entry in the same item_bxh layout, inflating a fresh row on
 * each getView call. Each row shows the entry's position, server name, name, power, level and ceo.
 * The stored position is shifted up by one before it drives the parity stripe and the top-three
 * styling, and the screen orientation decides how the number is shown and where ceo and level go.
 * Power is always written bare to txtLucChien. The context passed in must be an Activity, because
 * getView casts it.
 */
package com.valraren.gamesdk.adapter

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class BXHBangHoiAdapter(
    private val mContext: Context,
    private val mListBXHBangHoi: ArrayList<BXHBangHoi>
) : BaseAdapter() {

    override fun getCount(): Int {
        return mListBXHBangHoi.size
    }

    override fun getItem(i: Int): Any? {
        return mListBXHBangHoi[i]
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * convertView is ignored: each call inflates and returns a new row.
     */
    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View? {
        val inflater = mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(
            R.layout.item_bxh, viewGroup, false
        )
        val ivHang: ImageView = rowView.findViewById(R.id.ivHang)
        val rlIvHang: RelativeLayout = rowView.findViewById(R.id.rlIvHang)
        val txtHang: TextView = rowView.findViewById(R.id.txtHang)
        val txtMaychu: TextView = rowView.findViewById(R.id.txtMaychu)
        val txtName: TextView = rowView.findViewById(R.id.txtName)
        val txtLucChien: TextView = rowView.findViewById(R.id.txtLucChien)
        val txtCap: TextView = rowView.findViewById(R.id.txtCap)
        val txtVip: TextView = rowView.findViewById(R.id.txtVip)
        val llBXH: LinearLayout = rowView.findViewById(R.id.llBXH)
        txtHang.visibility = View.VISIBLE
        // Positions are zero-based; the displayed rank starts at 1
        val hang: Int = mListBXHBangHoi[i].position + 1
        // Parity is taken after the shift, so position 0 becomes hang 1 and gets color_bxh_1,
        // while position 1 becomes hang 2 and gets color_bxh_2.
        if (hang % 2 == 0) {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        } else {

            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }

        // The cast throws ClassCastException if mContext is not an Activity.
        if (Utils.getScreenOrientation(mContext as Activity) == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, stored positions 0, 1 and 2 (hang 1–3) hide the number and show the
            // _03, _07 and _05 drawables in rlIvHang. Other positions show the shifted number as
            // text.
            when (hang) {
                1 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources.getDrawable(R.drawable.untitled_1_03)
                }
                2 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources.getDrawable(R.drawable.untitled_1_07)
                }
                3 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources.getDrawable(R.drawable.untitled_1_05)
                }
                else -> {
                    // Only this branch writes the number in landscape, so the top three leave
                    // txtHang empty and gone.
                    txtHang.text = hang.toString()
                }
            }
        } else {
            // In portrait, hang 1–3 get 50sp and the rest 30sp. For example, stored position 9
            // shows "10" at 30sp.
            when (hang) {
                1 -> {
                    txtHang.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        50F
                    )
                }
                2 -> {
                    txtHang.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        50F
                    )
                }
                3 -> {
                    txtHang.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        50F
                    )
                }
                else -> {
                    txtHang.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        30F
                    )
                }
            }
            txtHang.text = hang.toString()
        }

        txtMaychu.text = mListBXHBangHoi[i].serverName
        txtName.text = mListBXHBangHoi[i].name



        // Set before the orientation check, so both orientations show power with "." as the
        // separator and no prefix.
        txtLucChien.text = Utils.convertMoneyToString(mListBXHBangHoi[i].power, ".")
        // In landscape, txtCap shows the bare level and txtVip shows ceo.
        if (Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
            txtCap.text = mListBXHBangHoi[i].level.toString()
            txtVip.text = mListBXHBangHoi[i].ceo
        } else {
            // In portrait the icon becomes vector_9, ceo moves to txtCap, and txtVip gets a
            // prefixed level, so level 5 reads "Cấp bang: 5".
            val ivIconVip: ImageView = rowView.findViewById(R.id.ivIconVip)

            ivIconVip.background =
                mContext.resources.getDrawable(R.mipmap.vector_9)

            txtCap.text = mListBXHBangHoi[i].ceo
            txtVip.text = "Cấp bang: " + mListBXHBangHoi[i].level
        }

        return rowView
    }

}
