/*
 * Keeps the chosen app language as Compose-observable state and saves it in private shared
 * preferences. init must run before setLanguage, because prefs is only assigned in init and an
 * earlier call would fail on the uninitialized lateinit field.
 */
package com.solletro.android.locale

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LocaleManager {
    private const val PREFS_NAME = "solletro_locale"
    private const val KEY_LANG = "app_language"

    private lateinit var prefs: SharedPreferences

    var currentLanguage by mutableStateOf(AppLanguage.TR)
        private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_LANG, AppLanguage.TR.code)
        // A stored code that matches no entry falls back to TR rather than failing.
        currentLanguage = AppLanguage.entries.find { it.code == saved } ?: AppLanguage.TR
    }

    fun setLanguage(lang: AppLanguage) {
        currentLanguage = lang
        prefs.edit().putString(KEY_LANG, lang.code).apply()
    }
}
