/*
 * Wraps one private SharedPreferences file so that callers use the platform interface while only
 * sealed strings reach disk. Editor.put passes each value through seal and stores it as a String,
 * and every getter reads it back through open. Both use the key derived once in init, so init must
 * finish, with the salt written, before any value is sealed. Change listeners are relayed to
 * callers with this object as the source. The salt lives in its own file, so clear never removes
 * it.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.util.Log
import com.valraren.gamesdk.utils.Utils
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * SharedPreferences kept in a private file with every value encrypted (AES/GCM, with Utils.encrypt);
 * the names stay readable. A value is stored as "base64(iv)]base64(ciphertext)" of a one-letter type
 * tag followed by the value as text. The key is derived with Utils.deriveKeyPbkdf2 from the package
 * name and a random salt made on first use and kept in a second private file, so it differs for
 * every install. A value that does not decrypt reads as absent.
 */
class SplaySecuredPrefs(context: Context?) : SharedPreferences {
    private val prefs: SharedPreferences
    private val key: SecretKey
    private val listeners = WeakHashMap<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener>()

    init {
        // Uses the application context when there is one, so holding this object does not keep an
        // activity alive.
        val ctx = context!!.applicationContext ?: context
        prefs = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        val keyPrefs = ctx.getSharedPreferences(KEY_FILE_NAME, Context.MODE_PRIVATE)
        var salt = keyPrefs.getString("salt", null)
        if (salt == null) {
            salt = Utils.toBase64(Utils.generateSalt())
            // commit writes the salt to disk before any value is sealed with the key it yields; if
            // the salt were lost, every stored value would read as absent.
            keyPrefs.edit().putString("salt", salt).commit()
        }
        key = SecretKeySpec(Utils.deriveKeyPbkdf2(Utils.fromBase64(salt), ctx.packageName).encoded, "AES")
    }

    private fun seal(value: Any): String {
        // Each type gets its own tag: putInt 7 seals "i7", putFloat 1.5f seals "f1.5", and a set
        // of "a" and "b" seals "t" followed by a JSON array of both, in the set's order.
        val text = when (value) {
            is String -> "s$value"
            is Int -> "i$value"
            is Long -> "l$value"
            is Float -> "f$value"
            is Boolean -> "b$value"
            else -> "t" + JSONArray(value as Set<*>)
        }
        return Utils.encrypt(text, key, null)
    }

    private fun open(name: String, stored: Any?): Any? {
        if (stored !is String) return null
        return try {
            // Field 0 is the IV and field 1 the ciphertext; a string without "]" fails on
            // fields[1] and lands in the catch.
            val fields = stored.split("]")
            val text = Utils.decrypt(Utils.fromBase64(fields[1]), key, Utils.fromBase64(fields[0]))
            val body = text.substring(1)
            when (text[0]) {
                's' -> body
                'i' -> body.toInt()
                'l' -> body.toLong()
                'f' -> body.toFloat()
                'b' -> body.toBoolean()
                else -> JSONArray(body).let { array -> (0 until array.length()).mapTo(HashSet()) { array.getString(it) } }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unreadable value for $name: $e")
            null
        }
    }

    /**
     * A value that is not a String, or a name never written, comes back as null, so each getter
     * returns its default.
     */
    private fun read(name: String): Any? = open(name, prefs.all[name])

    override fun getAll(): MutableMap<String, *> {
        val all = HashMap<String, Any>()
        for ((name, stored) in prefs.all) {
            // Unreadable values are left out rather than returned as ciphertext.
            open(name, stored)?.let { all[name] = it }
        }
        return all
    }

    override fun getString(key: String, defValue: String?): String? = read(key) as String? ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = read(key) as MutableSet<String>? ?: defValues

    override fun getInt(key: String, defValue: Int): Int = read(key) as Int? ?: defValue

    override fun getLong(key: String, defValue: Long): Long = read(key) as Long? ?: defValue

    override fun getFloat(key: String, defValue: Float): Float = read(key) as Float? ?: defValue

    override fun getBoolean(key: String, defValue: Boolean): Boolean = read(key) as Boolean? ?: defValue

    /**
     * Answers from the stored names, so it is true for a name whose value no longer decrypts, even
     * though the getters return the default for it.
     */
    override fun contains(key: String): Boolean = prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    /**
     * The listener is told about changes with this object as the preferences. Like the platform,
     * only a weak reference to it is kept.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        val ref = WeakReference(listener)
        // The relay holds the listener only weakly, so the map's strong value never keeps its own
        // key alive. The map entry is what keeps the relay reachable for as long as the caller
        // holds the listener.
        val relay = OnSharedPreferenceChangeListener { _, name -> ref.get()?.onSharedPreferenceChanged(this, name) }
        synchronized(listeners) { listeners[listener] = relay }
        prefs.registerOnSharedPreferenceChangeListener(relay)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener) {
        // A listener that was never registered finds no relay, and nothing is unregistered.
        val relay = synchronized(listeners) { listeners.remove(listener) }
        if (relay != null) prefs.unregisterOnSharedPreferenceChangeListener(relay)
    }

    /**
     * Encrypts each value as it is put. A null value removes the name, as in the platform editor.
     */
    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun put(name: String, value: Any?): SharedPreferences.Editor {
            if (value == null) editor.remove(name) else editor.putString(name, seal(value))
            return this
        }

        override fun putString(key: String, value: String?) = put(key, value)
        override fun putStringSet(key: String, values: MutableSet<String>?) = put(key, values)
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)

        override fun remove(key: String): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            // Clears only the values file; the salt lives in KEY_FILE_NAME and survives.
            editor.clear()
            return this
        }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()
    }

    companion object {
        private val TAG = SplaySecuredPrefs::class.java.simpleName
        private const val FILE_NAME = "com.valraren.gamesdk.secured"
        private const val KEY_FILE_NAME = "com.valraren.gamesdk.secured.key"
    }
}
