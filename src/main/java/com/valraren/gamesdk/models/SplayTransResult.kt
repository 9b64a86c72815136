/*
 * Holds the outcome of a payment transaction. It is filled either from a parcel or from a server
 * JSON reply through deserialize. writeToParcel and the parcel constructor handle all ten fields
 * in one fixed order, with status packed into a single byte.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class SplayTransResult : Parcelable {

    @JvmField
    var status: Boolean = false

    @JvmField
    var errorCode: Int = 0

    @JvmField
    var message: String? = null

    @JvmField
    var amount: Int = 0

    @JvmField
    var time: String? = null

    @JvmField
    var vtcTransactionId: Long = 0

    @JvmField
    var currency: String? = null

    @JvmField
    var paymentType: String? = null

    @JvmField
    var inGameAmount: Int = 0

    @JvmField
    var orderId: String? = null

    protected constructor(parcel: Parcel) {
        // Any nonzero byte counts as true, and writeToParcel only ever writes 0 or 1.
        this.status = parcel.readByte().toInt() != 0x00
        this.errorCode = parcel.readInt()
        this.message = parcel.readString()
        this.amount = parcel.readInt()
        this.time = parcel.readString()
        this.vtcTransactionId = parcel.readLong()
        this.currency = parcel.readString()
        this.paymentType = parcel.readString()
        this.inGameAmount = parcel.readInt()
        this.orderId = parcel.readString()
    }

    constructor() {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (status) 0x01 else 0x00).toByte())
        dest.writeInt(errorCode)
        dest.writeString(message)
        dest.writeInt(amount)
        dest.writeString(time)
        dest.writeLong(vtcTransactionId)
        dest.writeString(currency)
        dest.writeString(paymentType)
        dest.writeInt(inGameAmount)
        dest.writeString(orderId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayTransResult> = object : Parcelable.Creator<SplayTransResult> {
            override fun createFromParcel(parcel: Parcel): SplayTransResult? {
                return SplayTransResult(parcel)
            }

            override fun newArray(size: Int): Array<SplayTransResult?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads status, error_code and message from the top level, then amount, time, type,
         * transaction_id and currency only from a nested "data" object. Any missing key or wrong
         * type throws JSONException, which is printed and turned into a null result, even when the
         * top level was complete. inGameAmount and orderId are never set here and keep 0 and null.
         * For example, {"status":false,"error_code":5,"message":"m"} yields errorCode 5, amount 0
         * and time null.
         */
        fun deserialize(data: JSONObject): SplayTransResult? {
            // A mutable copy of the parameter lets it be repointed at the nested object.
            var data = data
            try {
                val item = SplayTransResult()

                item.status = data.getBoolean("status")
                item.errorCode = data.getInt("error_code")
                item.message = data.getString("message")
                if (data.has("data")) {
                    data = data.getJSONObject("data")

                    item.amount = data.getInt("amount")
                    item.time = data.getString("time")
                    // The JSON key "type" fills paymentType.
                    item.paymentType = data.getString("type")
                    item.vtcTransactionId = data.getLong("transaction_id")
                    item.currency = data.getString("currency")
                }

                return item
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
