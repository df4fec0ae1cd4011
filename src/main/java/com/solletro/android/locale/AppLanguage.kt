/*
 * Supported app languages, each carrying the short code that LocaleManager saves in preferences.
 */
package com.solletro.android.locale

enum class AppLanguage(val code: String) {
    TR("tr"),
    EN("en")
}
