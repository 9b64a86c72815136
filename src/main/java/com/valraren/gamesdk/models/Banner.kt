/*
 * Holds a banner's fields; @Parcelize generates the Parcelable code from the constructor
 * properties.
 */
package com.valraren.gamesdk.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Banner(
        val id: Int,
        val title: String,
        val url: String,
        val link: String,
        val sort: Int,
        val url_open_type: String
) : Parcelable
