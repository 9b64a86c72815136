/*
 * Turns server JSON into one shared SplayConfig instance held in the companion object.
 * parseConfiguration fills the logging flag, ids, login methods, game currency and payment methods
 * on that instance, and copies the term links into SplayPrefHelper. parseInAppProduct then
 * attaches the parsed in-app product list to each payment method already stored there, so it
 * depends on parseConfiguration having run first; with no payment methods, the products are
 * dropped. Both functions return the same shared object. Each field is overwritten only when its
 * key is present, so values from an earlier parse otherwise persist.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayPaymentAmount
import com.valraren.gamesdk.models.SplayPaymentMethod
import com.valraren.gamesdk.models.SplayPaymentOption
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class SplayConfig {

    /**
     * Defaults stay in place until parseConfiguration finds the matching key, and the nullable
     * fields stay null if their keys never appear.
     */
    var serviceId: Long = 0
    var clientIp: String = ""
    var isShowLog: Boolean = false
    var loginMethods: ArrayList<String>? = null
    var gameCurrency: SplayGameCurrency? = null
    var paymentMethods: List<SplayPaymentMethod>? = null

    companion object {
        /**
         * The single instance that every call mutates and returns, so callers holding an earlier
         * reference also see later parses.
         */
        private val config: SplayConfig = SplayConfig()
        private val TAG: String = SplayConfig::class.java.simpleName

        fun parseConfiguration(json: JSONObject, context: Context): SplayConfig {
            // Rebinding the parameter lets a response wrapped as {"data":{...}} be read the same
            // way as an unwrapped object; both {"data":{"serviceId":5}} and {"serviceId":5} set
            // serviceId to 5.
            var json = json
            try {
                if (json.has("data")) {
                    json = json.getJSONObject("data")
                }

                if (json.has("showLog")) {
                    this.config.isShowLog = json.getBoolean("showLog")
                }

                if (json.has("serviceId")) {
                    this.config.serviceId = json.getLong("serviceId")
                }

                if (json.has("ip_client")) {
                    this.config.clientIp = json.getString("ip_client")
                }

                // A present loginMethods array replaces the whole list, so an empty array leaves
                // an empty list rather than the old one.
                if (json.has("loginMethods")) {
                    val loginMethodArray = json.getJSONArray("loginMethods")
                    val loginMethods = ArrayList<String>()

                    val len = loginMethodArray.length()
                    for (i in 0 until len) {
                        val loginMethod = loginMethodArray.getString(i)
                        loginMethods.add(loginMethod)
                    }
                    this.config.loginMethods = loginMethods
                }

                if (json.has("gameCurrency")) {
                    val gameCurrencyObj = json.getJSONObject("gameCurrency")
                    val gameCurrency = SplayGameCurrency()
                    gameCurrency.data = gameCurrencyObj.optString("data")
                    gameCurrency.type = gameCurrencyObj.optString("type")

                    this.config.gameCurrency = gameCurrency
                }

                // The term links go to preferences instead of this config, and optString stores an
                // empty string for any missing link.
                if (json.has("term_info")) {
                    val termInfoObj = json.getJSONObject("term_info")
                    val privacy_url_vi = termInfoObj.optString("privacy_url_vi")
                    val privacy_url_en = termInfoObj.optString("privacy_url_en")
                    val tos_url_vi = termInfoObj.optString("tos_url_vi")
                    val tos_url_en = termInfoObj.optString("tos_url_en")


                    val preferenceHelper = SplayPrefHelper.getInstance(context)!!
                    preferenceHelper.privacy_url_vi = privacy_url_vi
                    preferenceHelper.privacy_url_en = privacy_url_en
                    preferenceHelper.tos_url_vi = tos_url_vi
                    preferenceHelper.tos_url_en = tos_url_en
                }


                if (json.has("paymentMethods")) {
                    val paymentArray = json.getJSONArray("paymentMethods")
                    val paymentMethods = ArrayList<SplayPaymentMethod>()

                    val payLength = paymentArray.length()
                    for (j in 0 until payLength) {
                        var currency:String =""
                        val paymentObj = paymentArray.getJSONObject(j)
                        val paymentMethod = SplayPaymentMethod()
                        // optString yields an empty name when method is missing, while notice is
                        // assigned only when present.
                        paymentMethod.name = paymentObj.optString("method")
                        if (paymentObj.has("notice")) {
                            paymentMethod.notice = paymentObj.getString("notice")
                        }

                        if (paymentObj.has("options")) {
                            val paymentOptionArray = paymentObj.getJSONArray("options")
                            val options = ArrayList<SplayPaymentOption>()

                            val length = paymentOptionArray.length()
                            for (k in 0 until length) {
                                val option = SplayPaymentOption()
                                val optionObj = paymentOptionArray.getJSONObject(k)

                                val amountArray = optionObj.optJSONArray("amounts")

                                val listAmount = ArrayList<SplayPaymentAmount>()
                                // An option without "amounts" gets an empty list
                                val amountLength = amountArray?.length() ?: 0
                                for (m in 0 until amountLength) {
                                    val amountObj = amountArray.getJSONObject(m)
                                    val amount = SplayPaymentAmount()
                                    // optDouble gives NaN for a missing amount or gameCurrency, so
                                    // such entries are still added with NaN values; promotion is
                                    // set only when its key exists.
                                    amount.amount = amountObj.optDouble("amount")
                                    amount.gameCurrencyAmount = amountObj.optDouble("gameCurrency")
                                    if (amountObj.has("promotion")) {
                                        amount.promotion = amountObj.getDouble("promotion")
                                    }
                                    listAmount.add(amount)
                                }
                                option.amounts = listAmount
                                if (TextUtils.isEmpty(currency)) {
                                    option.currency = optionObj.optString("currency")
                                } else {
                                    option.currency = currency
                                }
                                options.add(option)
                            }
                            paymentMethod.paymentOptions = options
                        }

                        paymentMethods.add(paymentMethod)
                    }
                    this.config.paymentMethods = paymentMethods
                }

            } catch (e: JSONException) {
                // A JSONException, such as a key holding the wrong type, stops parsing at that
                // point. Fields set before it keep their new values, and the partly updated config
                // is still returned.
                Log.e(
                    TAG,
                    "#parseConfiguration " + e.message
                )
            }

            return config
        }

        fun parseInAppProduct(json: JSONObject): SplayConfig {
            val inAppList = ArrayList<InAppPurchaseItem>()
            try {

                if (json.has("data")) {
                    // Here data must be an array of products, unlike the object form
                    // parseConfiguration accepts; if it is absent, the list stays empty.
                    val inAppItemArray = json.getJSONArray("data")
                    val length = inAppItemArray.length()
                    for (n in 0 until length) {
                        val itemObj = inAppItemArray.getJSONObject(n)
                        val item = InAppPurchaseItem()
                        item.productId = itemObj.optString("productid")
                        item.price = itemObj.optString("price")
                        item.gameCurrencyAmount = itemObj.optDouble("gameCurrency")
                        if (itemObj.has("promotion")) {
                            item.promotion = itemObj.getDouble("promotion")
                        }
                        inAppList.add(item)
                    }
                }
            } catch (e: Exception) {
                // A malformed item ends the loop, but items parsed before it are still attached
                // below.
                Log.e(
                    TAG,
                    "#parseInAppProduct " + e.message
                )
            }

            // Without payment methods, or with an empty list, the products are not kept anywhere
            // and the config is returned unchanged.
            val paymentMethods = this.config.paymentMethods ?: return this.config


            if (paymentMethods.isEmpty()) {
                return this.config
            }

            for (paymentMethod in paymentMethods) {
                // Every payment method receives the same list object, so with two methods both
                // gpItems refer to one list, and a change made through one is seen by the other.
                paymentMethod.gpItems = inAppList
            }

            // The reassignment stores the same list back, since the gpItems were already set in
            // place.
            this.config.paymentMethods = paymentMethods

            return this.config
        }

    }
}
