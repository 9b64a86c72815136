/*
 * Describes an account from a user-info reply. deserialize turns the reply into it, reading each
 * string through optional, and the Parcelable pair carries it between components. The parcel
 * constructor and writeToParcel must keep the same five fields in the same order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * An account as get_user_info_by_name and get_user_info describe it in "data". mobile and email
 * are the masked forms the server sends. The constructor reads fields in the order writeToParcel
 * writes them.
 */
class SplayUserInfo : Parcelable {
    @JvmField
    var userId: String? = null
    @JvmField
    var userName: String? = null
    @JvmField
    var mobile: String? = null
    @JvmField
    var email: String? = null
    @JvmField
    var hasPassword: Boolean? = null

    private constructor()

    protected constructor(parcel: Parcel) {
        userId = parcel.readString()
        userName = parcel.readString()
        mobile = parcel.readString()
        email = parcel.readString()
        // readValue, paired with writeValue, keeps a null hasPassword as null, which a plain
        // boolean write could not.
        hasPassword = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(mobile)
        dest.writeString(email)
        dest.writeValue(hasPassword)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayUserInfo> = object : Parcelable.Creator<SplayUserInfo> {
            override fun createFromParcel(parcel: Parcel): SplayUserInfo {
                return SplayUserInfo(parcel)
            }

            override fun newArray(size: Int): Array<SplayUserInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads the "data" object of a whole response. user_id and username are required and must
         * not be empty, and has_password, when present, must be a boolean; otherwise, or without
         * "data", null is returned. Absent fields are null.
         */
        fun deserialize(response: JSONObject): SplayUserInfo? {
            try {
                val data = response.getJSONObject("data")
                val item = SplayUserInfo()
                item.userId = optional(data, "user_id")
                item.userName = optional(data, "username")
                // Both are checked after reading, so an empty string fails like a missing field;
                // either failing makes the whole result null.
                if (item.userId.isNullOrEmpty() || item.userName.isNullOrEmpty()) {
                    throw JSONException("No value for user_id or username")
                }
                item.mobile = optional(data, "mobile")
                item.email = optional(data, "email")
                // getBoolean accepts true and false and also the strings "true" and "false"; a
                // number such as 1 throws and makes the whole result null.
                item.hasPassword = if (data.isNull("has_password")) null else data.getBoolean("has_password")
                return item
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        private fun optional(data: JSONObject, name: String): String? {
            // Absent and JSON null both give null; a numeric value comes back as its text.
            return if (data.isNull(name)) null else data.getString(name)
        }
    }
}
