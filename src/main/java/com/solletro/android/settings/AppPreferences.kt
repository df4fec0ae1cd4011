/*
 * Keeps the app's settings and sign-in details in one private SharedPreferences file, and exposes
 * each as a typed property. Every getter reads the file on each access, and every setter writes
 * through apply(), which updates the in-memory values at once and saves to disk in the background.
 * Enum settings are stored by constant name and parsed back with valueOf. For the two frequencies,
 * a stored name with no matching constant makes valueOf throw, and the catch returns
 * UpdateFrequency.MIN_30. Each account group writes or clears its keys in a single editor, and the
 * functions at the end forward to the properties.
 */
package com.solletro.android.settings

import android.content.Context
import android.content.SharedPreferences
import com.solletro.android.features.plugins.HaberKategori
import com.solletro.android.features.plugins.UpdateFrequency

/** Application-wide preferences backed by SharedPreferences. */
class AppPreferences(context: Context) {
    /**
     * All settings share one private file, so every key below must stay unique within
     * "solletro_prefs".
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Döviz / Altın ───────────────────────────────────────────────────────────
    var dovizFrequency: UpdateFrequency
        get() = try { UpdateFrequency.valueOf(prefs.getString(KEY_DOVIZ_FREQ, DEFAULT_DOVIZ_FREQ)!!) } catch (e: Exception) { UpdateFrequency.MIN_30 }
        set(v) { prefs.edit().putString(KEY_DOVIZ_FREQ, v.name).apply() }

    /**
     * The five-pair default is used only while the key is absent. A stored empty set stays empty,
     * so clearing every pair does not bring the defaults back. The elvis guards against a null
     * platform return.
     */
    var enabledDovizPairs: Set<String>
        get() = (prefs.getStringSet(KEY_DOVIZ_PAIRS, setOf("USD/TRY", "EUR/TRY", "BTC/USD", "gold:gram-altin", "gold:ceyrek-altin")) ?: emptySet())
        set(v) { prefs.edit().putStringSet(KEY_DOVIZ_PAIRS, v).apply() }

    // ── Haberler auto-send ──────────────────────────────────────────────────────
    var haberlerFrequency: UpdateFrequency
        get() = try { UpdateFrequency.valueOf(prefs.getString(KEY_HABERLER_FREQ, DEFAULT_HABERLER_FREQ)!!) } catch (e: Exception) { UpdateFrequency.MIN_30 }
        set(v) { prefs.edit().putString(KEY_HABERLER_FREQ, v.name).apply() }

    /**
     * Stored as the set of constant names, and the setter converts each value with name.
     */
    var haberlerCategories: Set<HaberKategori>
        get() {
            // GUNDEM is the default only while the key has never been written.
            val stored = prefs.getStringSet(KEY_HABERLER_CATEGORIES, setOf("GUNDEM")) ?: emptySet()
            // Names with no matching HaberKategori constant are dropped rather than failing the
            // read. For example, a stored set holding GUNDEM plus one stale name yields just
            // {GUNDEM}.
            return stored.mapNotNull { try { HaberKategori.valueOf(it) } catch (e: Exception) { null } }.toSet()
        }
        set(v) { prefs.edit().putStringSet(KEY_HABERLER_CATEGORIES, v.map { it.name }.toSet()).apply() }

    /**
     * Defaults to true, so auto-send is on until someone turns it off.
     */
    var isHaberlerAutoSendEnabled: Boolean
        get() = prefs.getBoolean(KEY_HABERLER_AUTO_SEND, true)
        set(value) { prefs.edit().putBoolean(KEY_HABERLER_AUTO_SEND, value).apply() }

    /**
     * Defaults to 5. Any Int is stored as given, with no range check.
     */
    var haberlerCount: Int
        get() = prefs.getInt(KEY_HABERLER_COUNT, 5)
        set(value) { prefs.edit().putInt(KEY_HABERLER_COUNT, value).apply() }

    /**
     * Defaults to 5 seconds and, like the count, is not bounded here.
     */
    var haberlerGecisSuresi: Int // seconds
        get() = prefs.getInt(KEY_HABERLER_GECIS_SURESI, 5)
        set(value) { prefs.edit().putInt(KEY_HABERLER_GECIS_SURESI, value).apply() }

    // ── Friend connection ───────────────────────────────────────────────────────
    var friendUserId: String?
        get() = prefs.getString(KEY_FRIEND_USER_ID, null)
        set(value) { prefs.edit().putString(KEY_FRIEND_USER_ID, value).apply() }

    /**
     * Writing null to either friend field goes through putString, which with a null value removes
     * the key, so the getter returns null again.
     */
    var friendDisplayName: String?
        get() = prefs.getString(KEY_FRIEND_DISPLAY_NAME, null)
        set(value) { prefs.edit().putString(KEY_FRIEND_DISPLAY_NAME, value).apply() }

    val gitLabToken: String
        get() = ""

    /**
     * Uses a literal key instead of a companion constant. Setting null removes it.
     */
    var permanentFriendCode: String?
        get() = prefs.getString("friend_permanent_code", null)
        set(value) { prefs.edit().putString("friend_permanent_code", value).apply() }

    // ── Google account ──────────────────────────────────────────────────────
    val isGoogleSignedIn get() = prefs.getBoolean("google_signed_in", false)
    /**
     * These read null both before any sign-in and after clearGoogleAccount removes their keys.
     */
    val googleSub get() = prefs.getString("google_sub", null)
    val googleEmail get() = prefs.getString("google_email", null)
    val googleName get() = prefs.getString("google_name", null)
    val googlePhotoUrl get() = prefs.getString("google_photo", null)

    /**
     * One editor carries the flag and all four fields, so a single apply publishes them together.
     */
    fun setGoogleAccount(sub: String, email: String, name: String, photo: String) {
        prefs.edit()
            .putBoolean("google_signed_in", true)
            .putString("google_sub", sub)
            .putString("google_email", email)
            .putString("google_name", name)
            .putString("google_photo", photo)
            .apply()
    }

    /**
     * The flag is written as false rather than removed. Either way, isGoogleSignedIn reads false.
     */
    fun clearGoogleAccount() {
        prefs.edit()
            .putBoolean("google_signed_in", false)
            .remove("google_sub").remove("google_email")
            .remove("google_name").remove("google_photo")
            .apply()
    }

    // ── Email account ───────────────────────────────────────────────────────
    val isEmailSignedIn get() = prefs.getBoolean("email_signed_in", false)
    /**
     * Null until setEmailAccount runs and again after clearEmailAccount.
     */
    val emailAccountEmail get() = prefs.getString("email_account_email", null)
    val emailAccountName get() = prefs.getString("email_account_name", null)

    /**
     * Sets the flag and both fields in one batch, just as the Google version does.
     */
    fun setEmailAccount(email: String, name: String) {
        prefs.edit()
            .putBoolean("email_signed_in", true)
            .putString("email_account_email", email)
            .putString("email_account_name", name)
            .apply()
    }

    /**
     * Mirrors clearGoogleAccount: the flag becomes false and the two fields are removed.
     */
    fun clearEmailAccount() {
        prefs.edit()
            .putBoolean("email_signed_in", false)
            .remove("email_account_email").remove("email_account_name")
            .apply()
    }

    // ── Apple account ───────────────────────────────────────────────────────
    val isAppleSignedIn get() = prefs.getBoolean("apple_signed_in", false)
    /**
     * Null until setAppleAccount stores them.
     */
    val appleName get() = prefs.getString("apple_name", null)
    val appleEmail get() = prefs.getString("apple_email", null)

    /** The state the last Apple sign-in request sent; its redirect must bring the same back. */
    var appleAuthState: String?
        get() = prefs.getString("apple_auth_state", null)
        set(v) { prefs.edit().putString("apple_auth_state", v).apply() }

    /**
     * Also stores sub under apple_sub, which clearAppleAccount removes along with the name and
     * email.
     */
    fun setAppleAccount(sub: String, email: String, name: String) {
        prefs.edit()
            .putBoolean("apple_signed_in", true)
            .putString("apple_sub", sub)
            .putString("apple_email", email)
            .putString("apple_name", name)
            .apply()
    }

    /**
     * Leaves apple_auth_state untouched, since only its own setter changes it.
     */
    fun clearAppleAccount() {
        prefs.edit()
            .putBoolean("apple_signed_in", false)
            .remove("apple_sub").remove("apple_email").remove("apple_name")
            .apply()
    }

    // ── Any account ─────────────────────────────────────────────────────────
    val isAnySignedIn get() = isGoogleSignedIn || isEmailSignedIn || isAppleSignedIn

    // ── Login skip ──────────────────────────────────────────────────────────
    var loginSkipped: Boolean
        get() = prefs.getBoolean("login_skipped", false)
        set(value) { prefs.edit().putBoolean("login_skipped", value).apply() }

    /**
     * Null until the first message id is recorded.
     */
    var lastConsumedMessageId: String?
        get() = prefs.getString(KEY_LAST_CONSUMED_MESSAGE_ID, null)
        set(value) { prefs.edit().putString(KEY_LAST_CONSUMED_MESSAGE_ID, value).apply() }

    /**
     * Reads 0 when nothing has been recorded.
     */
    var friendMediaLastSentAt: Long
        get() = prefs.getLong("friend_media_last_sent_at", 0L)
        set(value) { prefs.edit().putLong("friend_media_last_sent_at", value).apply() }

    /** When true, friend messages are sent as letters. */
    var sendAsLetter: Boolean
        get() = prefs.getBoolean("friend_send_as_letter", false)
        set(value) { prefs.edit().putBoolean("friend_send_as_letter", value).apply() }

    /**
     * Defaults to true. setBackgroundSyncDesired below writes the same key.
     */
    var isActiveBackgroundSyncEnabled: Boolean
        get() = prefs.getBoolean("active_background_sync", true)
        set(value) { prefs.edit().putBoolean("active_background_sync", value).apply() }

    /**
     * 0 means nothing has been dismissed. The same default holds for the three counters after it.
     */
    var dismissedAppUpdateVersionCode: Int
        get() = prefs.getInt("dismissed_app_update_version_code", 0)
        set(value) { prefs.edit().putInt("dismissed_app_update_version_code", value).apply() }

    var dismissedFirmwareUpdateBuild: Int
        get() = prefs.getInt("dismissed_firmware_update_build", 0)
        set(value) { prefs.edit().putInt("dismissed_firmware_update_build", value).apply() }

    var lastNotifiedAppUpdateVersionCode: Int
        get() = prefs.getInt("last_notified_app_update_vc", 0)
        set(value) { prefs.edit().putInt("last_notified_app_update_vc", value).apply() }

    var lastNotifiedFirmwareUpdateBuild: Int
        get() = prefs.getInt("last_notified_fw_update_build", 0)
        set(value) { prefs.edit().putInt("last_notified_fw_update_build", value).apply() }

    /**
     * Null until setLastKnownFirmware first runs.
     */
    val lastKnownFwVersion: String? get() = prefs.getString("last_known_fw_version", null)
    val lastKnownFwBuild: Int get() = prefs.getInt("last_known_fw_build", 0)
    /**
     * Both values go into one editor, so version and build change together.
     */
    fun setLastKnownFirmware(version: String, build: Int) {
        prefs.edit().putString("last_known_fw_version", version).putInt("last_known_fw_build", build).apply()
    }

    // ── Call forms ──────────────────────────────────────────────────────────
    // Callers read and write several of the values above as get/is/set calls; these forward to
    // the properties. Their JVM names keep them apart from the property accessors.
    @JvmName("readDovizFrequency") fun getDovizFrequency() = dovizFrequency
    /**
     * Without JvmName, getDovizFrequency() would have the same JVM signature as the property
     * getter and the class would not compile. The rename to readDovizFrequency avoids the clash.
     */
    @JvmName("writeDovizFrequency") fun setDovizFrequency(v: UpdateFrequency) { dovizFrequency = v }
    @JvmName("readEnabledDovizPairs") fun getEnabledDovizPairs() = enabledDovizPairs
    @JvmName("writeEnabledDovizPairs") fun setEnabledDovizPairs(v: Set<String>) { enabledDovizPairs = v }
    @JvmName("readHaberlerFrequency") fun getHaberlerFrequency() = haberlerFrequency
    @JvmName("writeHaberlerFrequency") fun setHaberlerFrequency(v: UpdateFrequency) { haberlerFrequency = v }
    @JvmName("readHaberlerCategories") fun getHaberlerCategories() = haberlerCategories
    @JvmName("writeHaberlerCategories") fun setHaberlerCategories(v: Set<HaberKategori>) { haberlerCategories = v }
    /**
     * The property getter already compiles to isHaberlerAutoSendEnabled(), so this function needs
     * its own JVM name.
     */
    @JvmName("readHaberlerAutoSendEnabled") fun isHaberlerAutoSendEnabled() = isHaberlerAutoSendEnabled
    @JvmName("writeHaberlerAutoSendEnabled") fun setHaberlerAutoSendEnabled(v: Boolean) { isHaberlerAutoSendEnabled = v }
    @JvmName("readHaberlerCount") fun getHaberlerCount() = haberlerCount
    @JvmName("writeHaberlerCount") fun setHaberlerCount(v: Int) { haberlerCount = v }
    @JvmName("readHaberlerGecisSuresi") fun getHaberlerGecisSuresi() = haberlerGecisSuresi
    @JvmName("writeHaberlerGecisSuresi") fun setHaberlerGecisSuresi(v: Int) { haberlerGecisSuresi = v }
    /**
     * Only getters are forwarded for the friend fields. Writes go through the properties.
     */
    @JvmName("readFriendUserId") fun getFriendUserId() = friendUserId
    @JvmName("readFriendDisplayName") fun getFriendDisplayName() = friendDisplayName
    @JvmName("readGitLabToken") fun getGitLabToken() = gitLabToken
    @JvmName("readPermanentFriendCode") fun getPermanentFriendCode() = permanentFriendCode
    @JvmName("readGoogleSignedIn") fun isGoogleSignedIn() = isGoogleSignedIn
    @JvmName("readGoogleEmail") fun getGoogleEmail() = googleEmail
    @JvmName("readGoogleName") fun getGoogleName() = googleName
    @JvmName("readGooglePhotoUrl") fun getGooglePhotoUrl() = googlePhotoUrl
    @JvmName("readAnySignedIn") fun isAnySignedIn() = isAnySignedIn
    /**
     * No JvmName is needed here because the property getter compiles to getLoginSkipped, which
     * does not collide.
     */
    fun isLoginSkipped() = loginSkipped
    @JvmName("readSendAsLetter") fun getSendAsLetter() = sendAsLetter
    @JvmName("readActiveBackgroundSyncEnabled") fun isActiveBackgroundSyncEnabled() = isActiveBackgroundSyncEnabled
    /**
     * Its name differs from the property setter setActiveBackgroundSyncEnabled, so it compiles
     * without a rename.
     */
    fun setBackgroundSyncDesired(v: Boolean) { isActiveBackgroundSyncEnabled = v }
    @JvmName("readLastNotifiedAppUpdateVersionCode") fun getLastNotifiedAppUpdateVersionCode() = lastNotifiedAppUpdateVersionCode
    @JvmName("writeLastNotifiedAppUpdateVersionCode") fun setLastNotifiedAppUpdateVersionCode(v: Int) { lastNotifiedAppUpdateVersionCode = v }
    @JvmName("readLastNotifiedFirmwareUpdateBuild") fun getLastNotifiedFirmwareUpdateBuild() = lastNotifiedFirmwareUpdateBuild
    @JvmName("writeLastNotifiedFirmwareUpdateBuild") fun setLastNotifiedFirmwareUpdateBuild(v: Int) { lastNotifiedFirmwareUpdateBuild = v }
    @JvmName("readLastKnownFwVersion") fun getLastKnownFwVersion() = lastKnownFwVersion
    @JvmName("readLastKnownFwBuild") fun getLastKnownFwBuild() = lastKnownFwBuild

    /**
     * Private, so these key names are reachable only inside this class.
     */
    private companion object {
        /**
         * The single file every property above reads and writes.
         */
        const val PREFS_NAME = "solletro_prefs"
        const val KEY_DOVIZ_FREQ = "doviz_freq"
        const val KEY_DOVIZ_PAIRS = "doviz_pairs"
        const val KEY_HABERLER_FREQ = "haberler_freq"
        const val KEY_HABERLER_CATEGORIES = "haberler_categories"
        const val KEY_HABERLER_AUTO_SEND = "haberler_auto_send"
        const val KEY_HABERLER_COUNT = "haberler_count"
        const val KEY_HABERLER_GECIS_SURESI = "haberler_gecis_suresi"

        /**
         * Must equal an UpdateFrequency constant name, since valueOf parses it when nothing is
         * stored.
         */
        const val DEFAULT_DOVIZ_FREQ = "MIN_30"
        const val DEFAULT_HABERLER_FREQ = "MIN_30"

        const val KEY_FRIEND_USER_ID = "friend_user_id"
        const val KEY_FRIEND_DISPLAY_NAME = "friend_display_name"
        /**
         * Part of the shared key space, so it must not repeat any literal key used above.
         */
        const val KEY_LAST_CONSUMED_MESSAGE_ID = "last_consumed_message_id"
    }
}
