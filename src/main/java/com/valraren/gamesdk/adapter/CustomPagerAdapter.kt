/*
 * Supplies ViewPager pages for a list of banners. instantiateItem inflates pager_item, loads an
 * image with Glide, adds the page to the container and returns the page view itself. That returned
 * view is what isViewFromObject compares against and what destroyItem removes. Banners with a
 * non-empty link load their url as a Bitmap scaled by Utils.resizeBitmap to the larger of width
 * and height, while banners without a link show banner_default. Tapping a banner acts on its link:
 * a numeric link opens a detail dialog by id, and any other link opens in a dialog or through an
 * ACTION_VIEW intent depending on url_open_type.
 */
package com.valraren.gamesdk.adapter

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class CustomPagerAdapter(
    private val context: Context,
    private val banners: ArrayList<Banner>,
    private val fragmentManager: FragmentManager,
    private val width: Int,
    private val height: Int
) : PagerAdapter() {
    private val TAG = this.javaClass.simpleName
    override fun getCount(): Int {
        return banners.size
    }

    /**
     * Identity comparison works because instantiateItem returns the inflated page as its key
     * object.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val mLayoutInflater = LayoutInflater.from(context)
        val itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false)
        val ivBanner = itemView.findViewById<ImageView>(R.id.ivBanner)
        // Clips the image to the view's outline, for example a rounded background shape.
        ivBanner.clipToOutline = true
        var url = banners[position].url

        Log.i(TAG, "mListKhoahoc.get(i).getUrlImage() = ${banners[position]}")
        // URLs without an https scheme get one
        if (url.contains("//") && !url.contains("https://")) {
            url = "https://" + url.substringAfter("//")
        }
        Log.i(TAG, "url = $url")
        // The larger side is the resize bound: width 1080 and height 400 give 1080.
        val maxLength = if (width >= height) width else height
        // The remote url is only loaded when link is non-empty. Otherwise the default drawable is
        // shown even if url is set.
        if (!TextUtils.isEmpty(banners[position].link)) {
            Log.i(TAG, "vao day lay link")
            // Loading as a Bitmap into a CustomTarget lets the image be resized before it reaches
            // ivBanner.
            Glide.with(ivBanner.context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        ivBanner.setImageBitmap(Utils.resizeBitmap(resource, maxLength))
                    }

                    // Nothing is removed from ivBanner when the request is cleared.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            Glide.with(ivBanner.context).load(R.drawable.banner_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default).into(ivBanner)
        }

        // The page must be attached to the container before it is returned, as PagerAdapter
        // expects.
        container.addView(itemView)
        // The handler reads banners[position] when clicked, not when the page was built.
        ivBanner.setOnClickListener(View.OnClickListener {
            if (!TextUtils.isEmpty(banners[position].link)) {
                // A numeric link is a detail id; anything else is opened as a URL
                try {
                    Log.i("CustomPagerAdapter", "click banner = " + banners[position].link)
                    // toInt throws for a non-numeric link, which moves control to the catch. For
                    // example, "42" opens showDialogDetail(42, "", context), while a URL falls
                    // through.
                    val id = banners[position].link.toInt()
                    Utils.showDialogDetail(id, "", context)
                } catch (e: Exception) {
                    Log.e("CustomPagerAdapter", "Exception = " + e.message)
                    try {
                        // url_open_type equal to OPEN_TYPE_WEBVIEW opens the link in the detail
                        // dialog with id 0. Any other value hands the link to an ACTION_VIEW
                        // intent, and any exception from either path is only logged.
                        if (Constants.OPEN_TYPE_WEBVIEW == banners[position].url_open_type) {
                            Utils.showDialogDetail(0, banners[position].link, context)
                        } else {
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(banners[position].link))
                            context.startActivity(intent)
                        }
                    } catch (e2: Exception) {
                        Log.i("CustomPagerAdapter", "ivBanner - click - Exception" + e2.message)
                    }
                }
            }
        })

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView(`object` as View)
    }

    /**
     * The inherited result is POSITION_UNCHANGED, so existing pages are not rebuilt when
     * notifyDataSetChanged is called.
     */
    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

}
