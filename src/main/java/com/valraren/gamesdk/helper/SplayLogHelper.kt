/*
 * Gates all four log levels on a single flag, read once from SplayPrefHelper when the helper is
 * built, and ignores the switches in LogUtils.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log

class SplayLogHelper(context: Context?) {
    private var isEnableLogging = false
    fun verbose(tag: String?, message: String?) {
        if (isEnableLogging) {
            Log.v(tag, message!!)
        }
    }

    fun debug(tag: String?, message: String?) {
        if (isEnableLogging) {
            Log.d(tag, message!!)
        }
    }

    fun info(tag: String?, message: String?) {
        if (isEnableLogging) {
            Log.i(tag, message!!)
        }
    }

    fun error(tag: String?, message: String?) {
        if (isEnableLogging) {
            Log.e(tag, message!!)
        }
    }

    init {
        // Throws if no preference helper is returned; later preference changes do not reach an
        // existing instance.
        val preferenceHelper = SplayPrefHelper.getInstance(context)!!
        isEnableLogging = preferenceHelper.isEnableLogging
    }
}
