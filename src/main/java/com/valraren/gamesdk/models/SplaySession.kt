/*
 * Carries an account between the server reply, activities and broadcasts. deserialize builds it
 * from a JSON reply through required and optional, and the Parcelable constructor and
 * writeToParcel move it through Intents such as the login broadcast. The two parcel methods must
 * keep the same seven fields in the same order, so adding a field means changing both.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * The logged-in account that the login, register and check_device responses carry in "data".
 * accountType is 0 for a platform account and 1 for a guest. The constructor reads fields in the
 * order writeToParcel writes them.
 */
class SplaySession : Parcelable {
    @JvmField
    var accessToken: String? = null
    @JvmField
    var refreshToken: String? = null
    @JvmField
    var expireDate: String? = null
    @JvmField
    var userId: String? = null
    @JvmField
    var userName: String? = null
    @JvmField
    var accountType: Int = 0
    @JvmField
    var email: String? = null

    /**
     * Private, so a session comes only from deserialize or from a parcel.
     */
    private constructor()

    protected constructor(parcel: Parcel) {
        accessToken = parcel.readString()
        refreshToken = parcel.readString()
        expireDate = parcel.readString()
        userId = parcel.readString()
        userName = parcel.readString()
        // accountType travels as an int between the fifth and sixth strings, as writeToParcel
        // writes it.
        accountType = parcel.readInt()
        email = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken)
        dest.writeString(refreshToken)
        dest.writeString(expireDate)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeInt(accountType)
        dest.writeString(email)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplaySession> = object : Parcelable.Creator<SplaySession> {
            override fun createFromParcel(parcel: Parcel): SplaySession {
                return SplaySession(parcel)
            }

            override fun newArray(size: Int): Array<SplaySession?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads the "data" object of a whole response. access_token, user_id and username are
         * required and must not be empty; without them, or without "data", null is returned. A
         * missing account_type counts as 0, and the other fields are null when absent.
         */
        fun deserialize(response: JSONObject): SplaySession? {
            try {
                val data = response.getJSONObject("data")
                val item = SplaySession()
                // A required field that fails throws JSONException, and the catch turns that into
                // null for the whole session.
                item.accessToken = required(data, "access_token")
                item.refreshToken = optional(data, "refresh_token")
                item.expireDate = optional(data, "expire_date")
                item.userId = required(data, "user_id")
                item.userName = required(data, "username")
                // A string such as "1" reads as 1, and a non-numeric one reads as 0.
                item.accountType = data.optInt("account_type", 0)
                item.email = optional(data, "email")
                return item
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        private fun required(data: JSONObject, name: String): String {
            val value = optional(data, name)
            // {"username": ""} fails here just as a missing or JSON-null username does.
            if (value.isNullOrEmpty()) throw JSONException("No value for $name")
            return value
        }

        private fun optional(data: JSONObject, name: String): String? {
            // isNull is true both for an absent name and for JSON null; any other value comes back
            // as text, so a numeric user_id 42 becomes "42".
            return if (data.isNull(name)) null else data.getString(name)
        }
    }
}
