/*
 * Wraps the single private preferences file VALRAREN_SDK_PREFERENCES with typed read and write
 * helpers. Every call looks the file up again through getPreferences. Writes use commit(), which
 * blocks until the value is saved and returns whether it succeeded.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SharedPrefHelper {
    private val TAG = SharedPrefHelper::class.java.simpleName
    const val FIRST_OPEN = "FIRST_OPEN"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"
    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"
    const val DEVICE_ID = "DEVICE_ID"

    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"
    const val MODE = Context.MODE_PRIVATE

    /**
     * A null context is logged first and then still fails with a NullPointerException at the !!,
     * so callers must pass a real context.
     */
    private fun getPreferences(context: Context?): SharedPreferences {
        if (context == null) Log.e(TAG, "Context must not be null")
        return context!!.getSharedPreferences(PREF_NAME, MODE)
    }

    private fun getEditor(context: Context): SharedPreferences.Editor {
        return getPreferences(context).edit()
    }

    /**
     * commit() writes synchronously and returns false if the save fails. The same holds for the
     * other write functions.
     */
    fun writeInteger(context: Context, key: String, value: Int): Boolean {
        return getEditor(context).putInt(key, value).commit()
    }

    fun readInteger(context: Context?, key: String?, defValue: Int): Int {
        return getPreferences(context).getInt(key, defValue)
    }

    fun writeLong(context: Context, key: String, value: Long): Boolean {
        return getEditor(context).putLong(key, value).commit()
    }

    fun readLong(context: Context?, key: String?, defValue: Long): Long {
        return getPreferences(context).getLong(key, defValue)
    }

    /**
     * A null value throws at the !! before anything is stored.
     */
    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean {
        return getEditor(context).putBoolean(key, value!!).commit()
    }

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean {
        return getPreferences(context).getBoolean(key, defValue)
    }

    fun writeString(context: Context, key: String?, value: String?): Boolean {
        return getEditor(context).putString(key, value).commit()
    }

    /**
     * getString returns defValue when the key is absent. If defValue is also null, toString()
     * yields the text null instead of returning null.
     */
    fun readString(context: Context?, key: String?, defValue: String?): String {
        return getPreferences(context).getString(key, defValue).toString()
    }
}
