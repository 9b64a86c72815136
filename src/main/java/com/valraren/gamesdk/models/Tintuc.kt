/*
 * Holds a record with an id, a name, a publish date as text and as a number, an event end value
 * and an image URL. Only the image URL can change after construction.
 */
package com.valraren.gamesdk.models

class Tintuc(mId: Int, mName: String, mPublishDate: String, mUrlImage: String, publishDateInt: Long, mEventEndDateInt: Long) {
    val mId: Int
    val mName: String
    val mPublishDate: String
    var mUrlImage: String

    val publishDateInt: Long

    val mEventEndDateInt: Long

    init {
        this.mId = mId
        this.mName = mName
        this.mPublishDate = mPublishDate
        this.mUrlImage = mUrlImage
        this.publishDateInt = publishDateInt
        this.mEventEndDateInt = mEventEndDateInt
    }
}
