/*
 * Holds an item's title, content, publish time, event flag and end time.
 */
package com.valraren.gamesdk.models

class DetailTinTuc(
    val title: String,
    val content: String,
    val publishDateInt: Long,
    val isEvent: Boolean,
    val mEventEndDateInt: Long
)
