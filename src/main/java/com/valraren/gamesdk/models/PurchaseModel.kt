/*
 * Builds purchase records from a JSON response and moves them between Android components as
 * parcels. Instances come only from getList or CREATOR, since the no-argument constructor is
 * private.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class PurchaseModel : Parcelable {
    @JvmField
    var transaction_id: String? = null
    @JvmField
    var accountid: String? = null
    @JvmField
    var amount: String? = null
    @JvmField
    var payment_type: String? = null
    @JvmField
    var currency: String? = null
    @JvmField
    var eventName: String? = null

    private constructor()
    /**
     * Reads five strings in the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected constructor(parcel: Parcel) {
        transaction_id = parcel.readString()
        amount = parcel.readString()
        payment_type = parcel.readString()
        currency = parcel.readString()
        eventName = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transaction_id)
        dest.writeString(amount)
        dest.writeString(payment_type)
        dest.writeString(currency)
        dest.writeString(eventName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseModel?> = object : Parcelable.Creator<PurchaseModel?> {
            override fun createFromParcel(parcel: Parcel): PurchaseModel? {
                return PurchaseModel(parcel)
            }

            override fun newArray(size: Int): Array<PurchaseModel?> {
                return arrayOfNulls<PurchaseModel>(size)
            }
        }

        /**
         * Returns an empty list when the data array is missing, and returns null when any array
         * element is not a JSON object, dropping the items already parsed.
         */
        fun getList(json: JSONObject): List<PurchaseModel>? {
            val purchaseList = ArrayList<PurchaseModel>()
            try {
                val array = json.optJSONArray("data")
                if (array != null) {
                    val length = array.length()
                    var i = 0
                    while (i < length) {
                        val obj = array.getJSONObject(i)
                        val item = PurchaseModel()
                        // optString yields an empty string for missing keys and converts numbers
                        // to text, so {"transactionId":"t1","purchaseAmount":10} gives
                        // transaction_id "t1", amount "10" and an empty type, currency and event
                        // name.
                        item.transaction_id = obj.optString("transactionId")
                        item.amount = obj.optString("purchaseAmount")
                        item.payment_type = obj.optString("paymentType")
                        item.currency = obj.optString("currency")
                        item.eventName = obj.optString("eventName")
                        purchaseList.add(item)
                        i++
                    }
                }
            } catch (e: JSONException) {
                // The stack trace goes to standard error before the null return tells the caller
                // that parsing failed.
                e.printStackTrace()
                return null
            }
            return purchaseList
        }
    }
}
