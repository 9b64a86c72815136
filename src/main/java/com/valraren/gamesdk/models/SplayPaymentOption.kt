/*
 * Describes one payment option as a currency, a country and a list of amounts. It is parceled with
 * the same presence-byte scheme as its parent payment method, and the parcel constructor reads
 * fields in the order writeToParcel writes them.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class SplayPaymentOption : Parcelable {

    @JvmField
    var currency: String? = null

    @JvmField
    var country: String? = null

    @JvmField
    var amounts: List<SplayPaymentAmount>? = null

    protected constructor(parcel: Parcel) {
        currency = parcel.readString()
        country = parcel.readString()
        // The list is preceded by a byte telling whether it was written
        if (parcel.readByte().toInt() == 0x01) {
            amounts = ArrayList<SplayPaymentAmount>()
            // The !! cannot throw here, because amounts was given a new list on the line before.
            parcel.readList(amounts!!, SplayPaymentAmount::class.java.classLoader)
        } else {
            amounts = null
        }
    }

    constructor() {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes currency, then country, then 0 for a null amounts list, or 1 followed by the list. An
     * empty list therefore survives as empty, not null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(currency)
        dest.writeString(country)
        if (amounts == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(amounts)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentOption> = object : Parcelable.Creator<SplayPaymentOption> {
            override fun createFromParcel(parcel: Parcel): SplayPaymentOption? {
                return SplayPaymentOption(parcel)
            }

            override fun newArray(size: Int): Array<SplayPaymentOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
