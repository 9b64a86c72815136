/*
 * Holds a payment amount, its game currency amount and promotion as doubles, all zero by default,
 * and parcels them by hand.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentAmount : Parcelable {
    @JvmField
    var amount = 0.0
    @JvmField
    var gameCurrencyAmount = 0.0
    @JvmField
    var promotion = 0.0

    constructor()
    /**
     * Reads amount, gameCurrencyAmount and promotion in the order writeToParcel writes them; since
     * all three are doubles, a swap would go unnoticed rather than fail.
     */
    protected constructor(parcel: Parcel) {
        amount = parcel.readDouble()
        gameCurrencyAmount = parcel.readDouble()
        promotion = parcel.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    companion object {
        /**
         * Android uses this CREATOR to rebuild single instances and arrays.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentAmount?> = object : Parcelable.Creator<SplayPaymentAmount?> {
            override fun createFromParcel(parcel: Parcel): SplayPaymentAmount? {
                return SplayPaymentAmount(parcel)
            }

            override fun newArray(size: Int): Array<SplayPaymentAmount?> {
                return arrayOfNulls<SplayPaymentAmount>(size)
            }
        }
    }
}
