/*
 * Holds a currency type and its data text, and passes them through Android parcels by writing and
 * reading both nullable strings by hand.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayGameCurrency : Parcelable {
    @JvmField
    var type: String? = null
    @JvmField
    var data: String? = null

    constructor()
    /**
     * Reads type then data, matching the order used by writeToParcel; either may come back null if
     * null was written.
     */
    protected constructor(parcel: Parcel) {
        type = parcel.readString()
        data = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(data)
    }

    companion object {
        /**
         * Android rebuilds single instances and arrays through this static CREATOR.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SplayGameCurrency?> = object : Parcelable.Creator<SplayGameCurrency?> {
            override fun createFromParcel(parcel: Parcel): SplayGameCurrency? {
                return SplayGameCurrency(parcel)
            }

            override fun newArray(size: Int): Array<SplayGameCurrency?> {
                return arrayOfNulls<SplayGameCurrency>(size)
            }
        }
    }
}
