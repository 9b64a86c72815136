/*
 * Builds one list row per BXH entry, inflating a fresh item_bxh layout on every getView call and
 * filling it with the entry's position, server name, role name, power, level and vip. Two things
 * shape each row: the stored position, which sets the background by parity and styles the top
 * three, and the screen orientation reported by Utils.getScreenOrientation. position_type only
 * matters in portrait, where it decides which of two text views shows power and which shows level.
 * The context passed in must be an Activity, because getView casts it.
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

import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

/**
 * The list is kept by reference and read by index on every call, so edits to it appear once the
 * list view redraws.
 */
class BXHAdapter(
    private val mContext: Context,
    private val mListBXH: ArrayList<BXH>,
    private val position_type: Int
) : BaseAdapter() {

    override fun getCount(): Int {
        return mListBXH.size
    }

    override fun getItem(i: Int): Any? {
        return mListBXH[i]
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * convertView is never reused: each call inflates a new row, looks up its views by id and
     * returns it.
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
        // Starts visible; only the landscape top-three branch below hides it.
        txtHang.visibility = View.VISIBLE
        // Uses the entry's stored position, not the index i, so styling follows the data even if
        // the list is ordered differently.
        val hang: Int = mListBXH[i].position
        // Parity picks the stripe: for example hang 4 gets color_bxh_2, while hang 1, 3 or 5 gets
        // color_bxh_1.
        if (hang % 2 == 0) {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        } else {

            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }

        // The cast throws ClassCastException if mContext is not an Activity.
        if (Utils.getScreenOrientation(mContext as Activity) == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, hang 1, 2 and 3 each hide the number and show rlIvHang with its own
            // drawable (_03, _07, _05). Any other value, including zero or negatives, falls to
            // else.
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
                    // Only this branch writes the number in landscape, so rows 1–3 leave txtHang
                    // empty as well as gone.
                    txtHang.text = hang.toString()
                }
            }
        } else {
            // In portrait the number always stays visible; only its size changes. Hang 1–3 get
            // 50sp and everything else gets 30sp, so hang 7 shows as 30sp "7".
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

        txtMaychu.text = mListBXH[i].serverName
        txtName.text = mListBXH[i].roleName



        // The orientation is checked again here. The Activity cast above already makes the second
        // check safe.
        if (Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the values appear bare, with no prefixes. Power uses "." as the
            // separator passed to convertMoneyToString.
            txtLucChien.text = Utils.convertMoneyToString(mListBXH[i].power, ".")
            txtCap.text = mListBXH[i].level.toString()
            txtVip.text = mListBXH[i].vip.toString()
        } else {
            // ivIconVip is only looked up and set in portrait.
            val ivIconVip: ImageView = rowView.findViewById(R.id.ivIconVip)

            ivIconVip.background =
                mContext.resources.getDrawable(R.mipmap.vector_bxh)
            // With position_type 1, txtLucChien gets "LC: " plus power and txtCap gets "Cấp " plus
            // level. Any other value swaps them, so level 12 with position_type 2 puts "Cấp 12" in
            // txtLucChien.
            if (position_type == 1) {
                txtLucChien.text = "LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
                txtCap.text = "Cấp " + mListBXH[i].level.toString()
            } else {
                txtLucChien.text = "Cấp " + mListBXH[i].level.toString()
                txtCap.text = "LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
            }
            txtVip.text = "VIP " + mListBXH[i].vip.toString()
        }

        return rowView
    }

}
