/*
 * Wraps android.util.Log: LOGGING_ENABLED gates debug, verbose and info output, LOG_LEVEL further
 * filters debug and verbose, and warnings and errors are always written. makeLogTag builds the
 * prefixed tags that callers pass in.
 */
package com.valraren.gamesdk.helper

import android.util.Log

object LogUtils {

    private val LOG_PREFIX = "splay_"
    private val LOG_PREFIX_LENGTH = LOG_PREFIX.length
    private val MAX_LOG_TAG_LENGTH = 23

    /**
     * Compares two fixed literals, so it starts out true; setting it to false silences debug,
     * verbose and info.
     */
    var LOGGING_ENABLED = !"debug".equals("release", ignoreCase = true)

    /**
     * Log.DEBUG is above Log.VERBOSE, so at this default LOGV prints nothing.
     */
    var LOG_LEVEL = Log.DEBUG

    // Prefixes the tag and shortens long names so the result stays within the tag length limit
    fun makeLogTag(str: String): String {
        // With the six-character prefix, names over 17 characters are cut to 16, so a 20-character
        // name gives a 22-character tag.
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else {
            LOG_PREFIX + str
        }
    }

    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    fun LOGD(tag: String?, message: String?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            // The two-argument forms throw on a null message, while the three-argument forms pass
            // it through.
            Log.d(tag, message!!)
        }
    }

    fun LOGD(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message, cause)
        }
    }

    fun LOGV(tag: String?, message: String?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, message!!)
        }
    }

    fun LOGV(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, message, cause)
        }
    }

    fun LOGI(tag: String?, message: String?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message!!)
        }
    }

    fun LOGI(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message, cause)
        }
    }

    fun LOGW(tag: String?, message: String?) {
        Log.w(tag, message!!)
    }

    fun LOGW(tag: String?, message: String?, cause: Throwable?) {
        Log.w(tag, message, cause)
    }

    fun LOGE(tag: String?, message: String?) {
        Log.e(tag, message!!)
    }

    fun LOGE(tag: String?, message: String?, cause: Throwable?) {
        Log.e(tag, message, cause)
    }
}
