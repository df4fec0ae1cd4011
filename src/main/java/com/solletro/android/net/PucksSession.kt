/*
 * Holds a session token and user id in memory and mirrors them into private SharedPreferences.
 * Call init first: it loads the saved values and keeps the prefs handle, and until then set and
 * clear change memory only.
 */
package com.solletro.android.net

import android.content.Context
import android.content.SharedPreferences

object PucksSession {
    private const val PREFS      = "pucks_session"
    private const val KEY_TOKEN  = "session_token"
    private const val KEY_USER_ID = "user_id"

    @Volatile private var token: String = ""
    @Volatile var userId: String = ""
        private set

    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        token = p.getString(KEY_TOKEN, "") ?: ""
        userId = p.getString(KEY_USER_ID, "") ?: ""
    }

    fun set(newToken: String, newUserId: String) {
        token  = newToken
        userId = newUserId
        prefs?.edit()?.putString(KEY_TOKEN, newToken)?.putString(KEY_USER_ID, newUserId)?.apply()
    }

    fun clear() {
        token  = ""
        userId = ""
        prefs?.edit()?.remove(KEY_TOKEN)?.remove(KEY_USER_ID)?.apply()
    }

    fun getToken(): String = token

    /**
     * A token of only whitespace counts as no session, the same as the empty default.
     */
    fun hasSession() = token.isNotBlank()
}
