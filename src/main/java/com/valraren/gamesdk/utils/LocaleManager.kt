/*
 * Keeps the chosen language in default shared preferences and builds Contexts whose resources use
 * it. setNewLocale saves a language and then applies it, while setLocale reapplies the saved one,
 * which is Vietnamese when nothing was stored. Both go through updateResources, which also changes
 * the process-wide default locale.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

object LocaleManager {
    private const val LANGUAGE_KEY = "language_key"

    const val LANGUAGE_VIETNAMESE = "vi"
    const val LANGUAGE_ENGLISH = "en"

    /*
     * apply the saved language to the given context
     */
    fun setLocale(c: Context): Context {
        return updateResources(c, getLanguage(c))
    }

    /*
     * Set new Locale with context provided
     */
    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    /*
     * get saved language
     */
    fun getLanguage(c: Context?): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(c)
        // toString turns the nullable result of getString into a non-null String.
        return prefs.getString(LANGUAGE_KEY, LANGUAGE_VIETNAMESE).toString()
    }

    /*
     * persist current locale
     */
    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(c: Context, language: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(c)
        // commit writes synchronously, so a getLanguage call made right afterwards reads the new
        // value; the lint suppression above covers choosing commit over apply.
        prefs.edit().putString(LANGUAGE_KEY, language).commit()
    }

    /*
     * update resource
     */
    private fun updateResources(context: Context, language: String): Context {
        var ctxt = context
        val locale = Locale(language)
        // Changes Locale.getDefault for the whole process, which affects formatting well beyond
        // the returned Context.
        Locale.setDefault(locale)
        val res = ctxt.resources
        val config = Configuration(res.configuration)
        // From API 17 the locale goes into a new Context, so callers must use the returned one;
        // older versions change the shared Resources in place and return the same Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
            ctxt = ctxt.createConfigurationContext(config)
        } else {
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return ctxt
    }

    /*
     * get current Locale
     */
    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // From API 24 the configuration holds a locale list, and only its first, highest-priority
        // entry is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale
    }
}
