/*
 * Carries a product id, price text, game currency amount and promotion across Android parcels by
 * writing and reading the four fields by hand.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class InAppPurchaseItem : Parcelable {
    @JvmField
    var productId: String? = null
    @JvmField
    var price: String? = null
    @JvmField
    var gameCurrencyAmount = 0.0
    @JvmField
    var promotion = 0.0

    constructor()
    /**
     * Reads the fields in the exact order writeToParcel writes them, two strings then two doubles;
     * reordering either side corrupts the values.
     */
    protected constructor(parcel: Parcel) {
        productId = parcel.readString()
        price = parcel.readString()
        gameCurrencyAmount = parcel.readDouble()
        promotion = parcel.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(price)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    companion object {
        /**
         * CREATOR is the static field Android looks up to rebuild single items and arrays of them.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InAppPurchaseItem?> = object : Parcelable.Creator<InAppPurchaseItem?> {
            override fun createFromParcel(parcel: Parcel): InAppPurchaseItem? {
                return InAppPurchaseItem(parcel)
            }

            override fun newArray(size: Int): Array<InAppPurchaseItem?> {
                return arrayOfNulls<InAppPurchaseItem>(size)
            }
        }
    }
}
