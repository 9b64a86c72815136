/*
 * Shows a dialog whose content depends on the string passed to newInstance. With
 * "frag_show_ingame_button" it requests the app config over the network. If the parsed status is
 * true it shows ButtonImageFragment; otherwise it hides the container and opens the stored review
 * URL with a view intent. With "frag_show_image_login" or "frag_show_image_call" it inflates a
 * banner layout, dims its background, pads by orientation and shows FragmentShowImage with a
 * matching type. Every child fragment goes into the same container_button_ingame view.
 */
package com.valraren.gamesdk

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.fragments.ButtonImageFragment
import com.valraren.gamesdk.fragments.FragmentShowImage
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

@SuppressLint("ValidFragment")
class IngameButtonDialog : DialogFragment() {
    private val simpleTag = IngameButtonDialog::class.java.simpleName
    /**
     * Read from the arguments in onCreateView; a missing argument becomes the text "null" through
     * toString, which matches no branch.
     */
    private var valueLocal: String = ""
    /**
     * Set in onAttach; requestData and both listeners dereference it with !!, so they depend on
     * the dialog having been attached.
     */
    private var mContext: Context? = null
    var txt_banner: TextView? = null
    private lateinit var mNetworkHelper: SplayNetworkHelper
    /**
     * Assigned only inside the onCreateView branches, before any code that reads it; the network
     * callback touches it after requestData has started.
     */
    private lateinit var frameLayout: FrameLayout
    private lateinit var root_view: LinearLayout
    var preferenceHelper: SplayPrefHelper? = null
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context
        Log.i(simpleTag, "onAttach")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returned unchanged when valueLocal matches none of the three branches, so the dialog
        // then shows this layout with no child fragment.
        var mParent = inflater.inflate(R.layout.activity_image_button, container, false)
        Log.i(simpleTag, "onCreateView")
        valueLocal = arguments?.getString(KEY_VALUE_LOCAL).toString()
        if (TextUtils.equals(valueLocal, "frag_show_ingame_button")) {
            mParent = inflater.inflate(R.layout.activity_image_button, container, false)
            // A transparent window background leaves only the inflated layout visible; the !!
            // throws if the dialog has no window at this point.
            dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = mParent.findViewById(R.id.container_button_ingame)
            root_view = mParent.findViewById(R.id.root_view)
            // Children of the container are clipped to its outline, so replaced fragments follow
            // the container's background shape.
            frameLayout.clipToOutline = true
            // The request starts while the view is being built; its response later toggles
            // frameLayout and adds the button fragment.
            requestData()
        } else if (TextUtils.equals(valueLocal, "frag_show_image_login")) {
            mParent = inflater.inflate(R.layout.image_banner, container, false)
            dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = mParent.findViewById(R.id.container_button_ingame)
            root_view = mParent.findViewById(R.id.root_view)
            frameLayout.clipToOutline = true

            val drawableBanner = frameLayout.getBackground()
            // Alpha runs from 0 to 255, so 80 leaves the banner background at about 31% opacity.
            drawableBanner.setAlpha(80)

            // check orientation device
            val orientation: Int = Utils.getScreenOrientation(activity)
            // Portrait adds 10 px left and right; landscape adds 10 px top and bottom instead.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
                frameLayout.setPadding(10, 0, 10, 0)
            } else { // landscape
                frameLayout.setPadding(0, 10, 0, 10)
            }

            replaceFragmentShowImage(Constants.TYPE_POPUP)
        } else if (TextUtils.equals(valueLocal, "frag_show_image_call")) {
            mParent = inflater.inflate(R.layout.image_banner, container, false)
            dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            frameLayout = mParent.findViewById(R.id.container_button_ingame)
            root_view = mParent.findViewById(R.id.root_view)
            frameLayout.clipToOutline = true
            val drawableBanner = frameLayout.getBackground()
            drawableBanner.setAlpha(80)

            // check orientation device
            val orientation: Int = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
                frameLayout.setPadding(10, 0, 10, 0)
            } else {// landscape
                frameLayout.setPadding(0, 10, 0, 10)
            }

            // Same setup as the login branch; only the type passed to FragmentShowImage differs.
            replaceFragmentShowImage(Constants.TYPE_POPUP_WHEN_CALL)
        }

        return mParent
    }

    /**
     * Both helpers are singletons, and the service id from preferences selects which config the
     * server returns.
     */
    private fun requestData() {
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestConfigApp(
            preferenceHelper!!.serviceId, onSuccessRequestIngameButton(),
            onFailedRequestIngameButton()
        )
    }

    private fun onSuccessRequestIngameButton(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(simpleTag, "requestConfigApp = $response")

            try {
                // The helper parses the response and returns the SDK status used to choose between
                // the button and the review URL.
                var sdkStatus = SplayHelper.parseJsonGetConfig(mContext!!, response)

                // Comparing with == true sends a false or null status to the else branch.
                if (sdkStatus == true) {
                    frameLayout.setVisibility(View.VISIBLE)
                    replaceFragmentButtonImage()
                } else {
                    frameLayout.setVisibility(View.GONE)
                    try {
                        // The key sdkReviewUrl falls back to a fixed default address when nothing
                        // is stored.
                        var sdk_review =
                            SharedPrefHelper.readString(
                                mContext,
                                "sdkReviewUrl",
                                "https://www.google.com/"
                            );

                        if (!TextUtils.isEmpty(sdk_review)) {
                            Log.i(simpleTag, "sdk_review = $sdk_review");
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(sdk_review));
                            mContext!!.startActivity(intent);
                        } else {
                            Log.i(simpleTag, "App is status review")
                        }
                    } catch (e: Exception) {
                        // Any failure while reading or opening the URL closes the dialog; a
                        // failure in the outer block is only logged.
                        dismiss()
                        Log.i(simpleTag, "onSuccessRequestIngameButton - Exception " + e.message)
                    }
                }
            } catch (e: Exception) {
                Log.e(simpleTag, "onSuccessRequestIngameButton - Exception")
            }
        }
    }

    /**
     * Only logs; if the error or its cause is null, the !! throws and the fallback message is
     * logged, leaving the dialog as it is.
     */
    private fun onFailedRequestIngameButton(): Response.ErrorListener? {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                try {
                    Log.e(simpleTag, "error = " + error!!.cause!!.message)
                    Log.e(simpleTag, "error = " + error.message)
                } catch (e: Exception) {

                    Log.e(simpleTag, "onFailedRequestIngameButton - Exception")
                }
            }
        }
    }

    private fun replaceFragmentButtonImage() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val buttonImageFragment =
                ButtonImageFragment()
            // Replace removes whatever fragment the container held, so repeated responses leave
            // one button fragment.
            ft.replace(R.id.container_button_ingame, buttonImageFragment)
            ft.commit()
        } catch (e: Exception) {
            Log.e(simpleTag, "replaceFragmentButtonImage - Exception" + e.message)
        }
    }

    private fun replaceFragmentShowImage(type: String) {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val args = Bundle()
            args.putString(Constants.TYPE, type)
            val showImageFragment =
                FragmentShowImage()
            // FragmentShowImage receives the popup type under Constants.TYPE.
            showImageFragment.arguments = args
            ft.replace(R.id.container_button_ingame, showImageFragment)
            ft.commit()
        } catch (e: Exception) {
            Log.e(simpleTag, "replaceFragmentShowImage - Exception" + e.message)
        }
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    companion object {
        const val TAG = "IngameButtonDialog"
        private const val KEY_VALUE_LOCAL = "KEY_VALUE_LOCAL"

        // show fragment form where
        fun newInstance(valueLocal: String): IngameButtonDialog {
            val args = Bundle()
            args.putString(KEY_VALUE_LOCAL, valueLocal)
            val fragment = IngameButtonDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
