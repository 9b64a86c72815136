/*
 * Holds one payment method, made of a name, a notice, a list of payment options and a list of
 * in-app purchase items, and carries it across Android components as a Parcelable. writeToParcel
 * writes the two strings, then each list behind a presence byte. The parcel constructor reads them
 * back in the same order. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class SplayPaymentMethod : Parcelable {

    @JvmField
    var name: String? = null

    @JvmField
    var notice: String? = null

    @JvmField
    var paymentOptions: ArrayList<SplayPaymentOption>? = null

    @JvmField
    var gpItems: ArrayList<InAppPurchaseItem>? = null

    /**
     * Reads must follow writeToParcel's order exactly, since a single mismatch shifts every later
     * value.
     */
    protected constructor(parcel: Parcel) {
        this.name = parcel.readString()
        this.notice = parcel.readString()
        // Each list is preceded by a byte telling whether it was written
        if (parcel.readByte().toInt() == 0x01) {
            paymentOptions = ArrayList<SplayPaymentOption>()
            // readList appends into the empty list just created and loads element classes through
            // SplayPaymentOption's class loader.
            parcel.readList(paymentOptions as List<*>, SplayPaymentOption::class.java.classLoader)
        } else {
            paymentOptions = null
        }
        if (parcel.readByte().toInt() == 0x01) {
            gpItems = ArrayList<InAppPurchaseItem>()
            parcel.readList(gpItems as List<*>, InAppPurchaseItem::class.java.classLoader)
        } else {
            gpItems = null
        }
    }

    /**
     * Builds an instance in code with every field null.
     */
    constructor() {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(notice)
        // A null list is written as the byte 0 with nothing after it, so it comes back null. An
        // empty list writes 1 and then an empty list, so it comes back empty rather than null.
        if (paymentOptions == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(paymentOptions as List<*>)
        }
        if (gpItems == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(gpItems as List<*>)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentMethod> = object : Parcelable.Creator<SplayPaymentMethod> {
            // Declared nullable, but it always returns a new instance.
            override fun createFromParcel(parcel: Parcel): SplayPaymentMethod? {
                return SplayPaymentMethod(parcel)
            }

            override fun newArray(size: Int): Array<SplayPaymentMethod?> {
                return arrayOfNulls(size)
            }
        }
    }
}
