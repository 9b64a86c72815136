/*
 * Runs one Google Play in-app purchase for a single product and reports the outcome to the hosting
 * activity through a local broadcast. initVariables reads product_id and order_id from the
 * arguments, builds a BillingClient and connects. Once setup succeeds, the server's product
 * configuration is fetched and the requested product is matched against its Google Play items. A
 * match leads to a product-details query and the Play purchase flow, whose result arrives in
 * purchaseUpdateListener, which consumes the purchase and then logs it to the server. State such
 * as productId, selectedItem, gameCurrency and productDetail is filled in along this chain and
 * read by later steps, so the steps must run in this order; every path ends by finishing the
 * activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.volley.Response
import com.valraren.gamesdk.billingv3.IabHelper
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

class InApp1PurchaseFragment : BaseFragment() {

  companion object {
    private val TAG = InApp1PurchaseFragment::class.java.simpleName
  }

  private var args: Bundle? = null
  /**
   * The game's order id from the order_id argument, empty when the argument is absent; it is sent
   * to the server as partnerInfo and written into the result's orderId on success.
   */
  private var partnerInfo: String = ""
  private var gameCurrency: SplayGameCurrency? = null
  private var configuration: SplayConfig? = null
  /**
   * Receives productId once for each matching Google Play item in getConfigSuccess, so two items
   * sharing the id add it twice.
   */
  val additionalSkuList = ArrayList<String?>()
  /**
   * Product requested by the caller; the config match compares against it and
   * queryAvaliableProducts asserts it is non-null.
   */
  private var productId: String? = null
  /**
   * The configured item matching productId; its price and gameCurrencyAmount are read after the
   * purchase is consumed, and getConfigSuccess only queries products after setting it.
   */
  private var selectedItem: InAppPurchaseItem? = null
  private var billingClient: BillingClient? = null
  /**
   * Latest product details returned by the query; showScreenPurchar builds the billing flow from
   * it.
   */
  private var productDetail: ProductDetails? = null
  var mHelper: IabHelper? = null
  private var rootview: LinearLayout? = null

  /**
   * Arguments are read before the billing client connects because a successful connection leads
   * straight to the config request, whose match needs productId.
   */
  override fun initVariables() {
    showLoading("", true)
    processArguments()
    setUpBillingClient()
    if (mContext != null) {
      AnalyticsHelper.sendScreenView(activity, "iap")
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Makes the hosting activity's root_view invisible before this fragment's view is created.
    requireActivity().findViewById<LinearLayout>(R.id.root_view).visibility = View.INVISIBLE
    return super.onCreateView(inflater, container, savedInstanceState)
  }

  override fun initActions() {
  }

  /**
   * Receives the outcome of launchBillingFlow. OK with a purchase list consumes each purchase; a
   * cancel and every other code, including OK with a null list, all close with the same
   * "user_cancel" message.
   */
  private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
    Log.v(TAG, "billingResult responseCode : ${billingResult?.responseCode}")
    if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (purchase in purchases) {
        Log.i(TAG, "purchase.orderId = ${purchase.orderId}")
        Log.i(TAG, "purchase.purchaseToken = ${purchase.purchaseToken}")
        handleConsumedPurchases(purchase)
      }
    } else if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      Log.e(TAG, "" + mContext.resources.getString(R.string.user_canceled))
      closeOnError("user_cancel")
    } else {
      Log.e(TAG, "error :" + billingResult?.responseCode)
      closeOnError("user_cancel")
    }
  }

  private fun setUpBillingClient() {
    // The listener attached here receives purchase results for this client, and
    // enablePendingPurchases is set before build.
    billingClient = BillingClient.newBuilder(mContext)
      .setListener(purchaseUpdateListener)
      .enablePendingPurchases()
      .build()
    startConnection()

  }

  private fun noSKUMessage() {
    closeOnError("Problem setting up in-app billing:")
  }

  /**
   * Only an OK setup result continues to getInAppProduct; other results and a disconnect are only
   * logged here.
   */
  private fun startConnection() {
    billingClient?.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
          // The BillingClient is ready. You can query purchases here.
          Log.i(TAG, "Setup Billing Done")
          getInAppProduct()
        }
      }

      override fun onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected")

      }
    })
  }

  private fun queryAvaliableProducts() {
    Log.i(TAG, "queryAvaliableProducts")
    // Exactly one INAPP product is queried, so the details list normally holds at most that
    // product.
    val productList = listOf(
      Product.newBuilder()
        .setProductId(productId!!)
        .setProductType(BillingClient.ProductType.INAPP)
        .build())
    val params = QueryProductDetailsParams.newBuilder().setProductList(productList)
    Log.i(TAG, "queryAvaliableProducts -- productId -- $productId")
    billingClient?.queryProductDetailsAsync(params.build()) { billingResult, skuDetailsList ->
      Log.i(TAG, "queryAvaliableProducts -- billingResult.responseCode -- ${billingResult.responseCode}")
      Log.i(TAG, "skuDetailsList.isNullOrEmpty() =${skuDetailsList.isNullOrEmpty()}")
      // Process the result.
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
        // The billing flow is launched once per returned detail, with productDetail set to that
        // detail just before.
        for (it in skuDetailsList) {
          Log.v(TAG, "skuDetailsList : $skuDetailsList")
          productDetail = it
          showScreenPurchar()
        }
      } else {
        // A failed query and an empty detail list both end the purchase with the same message.
        closeOnError("Problem setting up in-app billing:")
      }
    }
  }

  /**
   * launchBillingFlow needs an Activity, so mContext must be one; the returned code is not acted
   * on here because the purchase outcome arrives later in purchaseUpdateListener, and a thrown
   * exception closes the purchase.
   */
  private fun showScreenPurchar() {
    val productDetailsParamsList =
      listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetail!!)
        .build()
      )
    productDetail?.let {
      val billingFlowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParamsList)
        .build()
      billingClient?.let { client ->
        try {
          client.launchBillingFlow(mContext as Activity, billingFlowParams).responseCode
        } catch (e: Exception) {
          closeOnError("Problem setting up in-app billing:")
          Log.e(TAG, "Billing error")
        }
      } ?: noSKUMessage()
    } ?: noSKUMessage()
  }

  /**
   * Consumes the purchase so the same one-time product can be bought again, and only after a
   * successful consume reports it to the server. For package com.game, product gem_1 and token
   * abc, dataSignature becomes "com.game|gem_1|abc".
   */
  private fun handleConsumedPurchases(purchase: Purchase) {
    Log.i(TAG, "handleConsumablePurchasesAsync foreach it is $purchase")
    val params =
      ConsumeParams.newBuilder()
        .setPurchaseToken(purchase.purchaseToken)
        .build()

    val listener = ConsumeResponseListener { billingResult, outToken ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // Handle the success of the consume operation.
        Log.i(TAG, " Update the appropriate tables/databases to grant user the items")
        Log.i(TAG, "==== ${purchase.originalJson}")
        Log.i(TAG, "partnerInfo = $partnerInfo")
        // Requires the access token, selectedItem and gameCurrency data to be non-null; price and
        // in-game amount come from the item matched in getConfigSuccess.
        nwHelper.logInAppPurchase(
          tag = TAG,
          userToken = preferenceHelper!!.accessToken,
          partnerInfo = partnerInfo,
          price = selectedItem!!.price!!,
          orderId = purchase.orderId!!,
          purchaseData = purchase.originalJson + ",TransID: " + purchase.orderId,
          dataSignature = purchase.packageName + "|" + productId + "|" + purchase.purchaseToken,
          responseListener = onLogInAppSuccess(selectedItem!!.gameCurrencyAmount.toString(), gameCurrency!!.data!!),
          errorListener = onError("api_log_iap", "")
        )
      } else {
        Log.i(TAG, "p0.responseCode = ${billingResult.responseCode}")

        // A failed consume closes with Play's debug message, then records the error event.
        closeOnError(billingResult.debugMessage)
        AnalyticsHelper.sendEvent("consume_iap", "error", "error: " + billingResult.debugMessage)
        Log.w(TAG, billingResult.debugMessage)
      }
    }
    billingClient?.consumeAsync(params, listener)
  }

  /**
   * Fetches the server's product configuration with the stored access token; the reply goes to
   * getConfigSuccess or getConfigError.
   */
  private fun getInAppProduct() {
    if (nwHelper != null) {
      nwHelper.getInAppProduct(
        accessToken = preferenceHelper!!.accessToken,
        success = getConfigSuccess(),
        error = getConfigError()
      )
    } else {
      logger!!.error(TAG, "nwHelper is null")
    }
  }

  private fun getConfigSuccess(): Response.Listener<JSONObject> {
    return Response.Listener { response ->
      logger?.info(TAG, response.toString())
      Log.i(TAG, response.toString())
      hideLoading()

      // optBoolean gives false and optInt gives 0 for missing keys, so a reply without status
      // counts as failure while a missing error_code passes.
      val status = response.optBoolean("status")
      val errorCode = response.optInt("error_code")

      if (status && errorCode == 0) {
        AnalyticsHelper.sendEvent("api_get_config", "success", "success")
        configuration = SplayConfig.parseInAppProduct(response)
        if (configuration != null) {
          gameCurrency = configuration!!.gameCurrency
          val supportPayments = configuration!!.paymentMethods
          var isValid = false

          Log.i(TAG, "test ${supportPayments?.size}")
          // A null payment-method list finishes the activity without any broadcast.
          if (supportPayments != null) {
            Log.i(TAG, "test-1")
            // Only the first payment method with a non-empty gpItems list is searched, since the
            // break follows its inner loop; within that list the last matching item becomes
            // selectedItem.
            for (item in supportPayments) {
              Log.i(TAG, "test-2")
              if (item.gpItems?.isNotEmpty() == true) {
                Log.i(TAG, "test-3")
                gpItemsTemp = item.gpItems!!
                for (itemIAP in item.gpItems!!) {
                  Log.i(TAG, "itemIAP.productId = ${itemIAP!!.productId}")
                  Log.i(TAG, "productId = $productId")
                  if (TextUtils.equals(itemIAP.productId, productId)) {
                    Log.i(TAG, "test-4")
                    selectedItem = itemIAP
                    additionalSkuList.add(productId)
                    isValid = true
                  }
                }
                break
              }
            }
            // With no match the activity is finished, then closeOnError broadcasts the error and
            // finishes again.
            if (!isValid) {
              Log.i(TAG, "isValid is false ")
              (mContext as Activity).setResult(Activity.RESULT_OK)
              (mContext as Activity).finish()
              closeOnError("wrong_config_or_invalid_item")
            } else {
              // The product query runs only while the client reports ready; otherwise nothing
              // further happens here.
              if (billingClient!!.isReady) {
                queryAvaliableProducts()
              }
            }
          } else {
            (mContext as Activity).setResult(Activity.RESULT_OK)
            (mContext as Activity).finish()
          }
        }
      } else {
        val message = response.optString("message")
        closeOnError(message)
      }
    }
  }

  /**
   * Any network error ends the purchase with "get_config_error"; the analytics label is the
   * standardized cause message when one exists, otherwise "connection_error".
   */
  private fun getConfigError(): Response.ErrorListener {
    return Response.ErrorListener {
      hideLoading()
      if (it != null) {
        if (!TextUtils.isEmpty(it.cause?.message)) {
          AnalyticsHelper.sendEvent(
            "api_get_config",
            "connection_error",
            Utils.standardizeLog(it.cause?.message).toString()
          )
        } else {
          AnalyticsHelper.sendEvent(
            "api_get_config",
            "connection_error", "connection_error"
          )
        }
      } else {
        AnalyticsHelper.sendEvent(
          "api_get_config",
          "connection_error", "connection_error"
        )
      }
      closeOnError("get_config_error")
    }
  }

  /**
   * Forwards activity results to mHelper; when mHelper is null the purchase is closed with an
   * error instead of passing the result on.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    logger!!.debug(TAG, "onActivityResult($requestCode,$resultCode,$data")
    // Pass on the activity result to the helper for handling
    if (mHelper == null) {
      closeOnError("Problem setting up in-app billing:")
    } else {
      if (!mHelper!!.handleActivityResult(
          requestCode, resultCode,
          data
        )
      ) {
        // not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data)
      } else {
        logger!!.debug(TAG, "onActivityResult handled by IABUtil.")
      }
    }
  }

  /**
   * Releases the helper and closes the Play billing connection opened in startConnection.
   */
  override fun onDestroy() {
    super.onDestroy()
    Log.d(TAG, "Destroying helper.")
    if (mHelper != null) {
      mHelper!!.disposeWhenFinished()
      mHelper = null
    }
    if (billingClient != null) {
      billingClient!!.endConnection()
    }
  }

  /**
   * A present order_id key must map to a non-null string or the assertion throws; a missing
   * product_id leaves productId null.
   */
  private fun processArguments() {
    if (arguments != null) {
      args = arguments
      if (args!!.containsKey("order_id")) {
        val s = args!!.getString("order_id")!!
        partnerInfo = s
      }

      if (args!!.containsKey("product_id")) {
        productId = args!!.getString("product_id")
      }
    }
  }

  /**
   * Reads the ggkey meta-data string and reverses it, so a stored "abc" returns "cba"; a missing
   * package, meta-data bundle or key is caught and yields an empty string.
   */
  private fun getPublicKey(): String {
    var key = ""
    try {
      val ai = mContext.packageManager.getApplicationInfo(
        mContext.packageName,
        PackageManager.GET_META_DATA
      )
      val bundle = ai.metaData
      val s = bundle.getString("ggkey")!!
      key = s
      if (!TextUtils.isEmpty(key)) key = StringBuilder(key).reverse().toString()
    } catch (e: PackageManager.NameNotFoundException) {
      Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
    } catch (e: NullPointerException) {
      Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
    }
    return key
  }

  /**
   * Builds the listener for the purchase-log reply. On success the server's transaction record is
   * deserialized, given the game's order id and the in-game amount, and broadcast with the error
   * key set to "success" before the activity finishes.
   */
  private fun onLogInAppSuccess(
    ingameAmount: String,
    gameCurrency: String
  ): Response.Listener<JSONObject> {
    return Response.Listener { response ->
      logger!!.debug(TAG, response.toString())
      Log.i(TAG, "response.toString() = $response")
      hideLoading()
      try {
        val status = response.optBoolean("status")
        val errorCode = response.optInt("error_code")
        if (status && errorCode == 0) {
          AnalyticsHelper.sendEvent("api_log_iap", "success", "success")
          val paymentResult = SplayTransResult.deserialize(response)!!
          // The game's order id and the in-game amount go back with the server's record.
          paymentResult.orderId = partnerInfo
          // The amount string is parsed as a double and truncated, so "100.0" gives 100 and "99.9"
          // gives 99.
          paymentResult.inGameAmount = ingameAmount.toDouble().toInt()
          if (paymentResult != null) {

            val data = Intent("com.splay.purchase.finished")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.transaction.result", paymentResult)
            bundle.putString("com.valraren.gamesdk.transaction.error", "success")
            data.putExtras(bundle)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(data)

            (mContext as Activity).finish()
            Log.i(TAG, "purchase success")
          } else {
            Log.i(TAG, "purchase error")
            closeOnError("purchase error")
          }
        } else {
          // A server-side failure finishes the activity and broadcasts the server's message.
          val message = response.optString("message")
          Log.i(TAG, "message = $message")
          (mContext as Activity).setResult(Activity.RESULT_OK)
          (mContext as Activity).finish()
          closeOnError(message)
        }
      } catch (e: Exception) {
        // Any exception while handling the reply, such as an unparsable amount or a null
        // deserialized record, closes with its message and records it when non-empty.
        closeOnError("error = ${e.message}")
        if (!TextUtils.isEmpty(e.message)) {
          AnalyticsHelper.sendEvent("api_log_iap", "error", Utils.standardizeLog(e.message)!!)
        }
        e.printStackTrace();
      }
    }
  }

  /**
   * Common exit for failures: broadcasts com.splay.purchase.finished carrying only the error
   * message and no transaction result, so receivers tell success from failure by that message.
   * RESULT_OK is set here too before the activity finishes.
   */
  private fun closeOnError(message: String) {
    val data = Intent("com.splay.purchase.finished")
    val bundle = Bundle()
    bundle.putString("com.valraren.gamesdk.transaction.error", message)
    data.putExtras(bundle)
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(data)
    Log.i(TAG, "message = $message")
    Log.i(TAG, "++++++++")
    (mContext as Activity).setResult(Activity.RESULT_OK)
    (mContext as Activity).finish()
    Log.i(TAG, "---------")

  }

  /**
   * Set to the matched payment method's Google Play items in getConfigSuccess; being lateinit,
   * reading it before then throws.
   */
  lateinit var gpItemsTemp: ArrayList<InAppPurchaseItem>
}
