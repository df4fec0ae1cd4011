package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Each instance is bound to one style index. Invoking it selects that style and saves every
 * setting at once.
 */
internal class NotifStyleSaveAction(
    private val idx: Int,
    private val notifStyle: MutableIntState,
    private val prefs: SharedPreferences,
    private val enabled: MutableState<Boolean>,
    private val privacyMode: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val notifSize: MutableIntState,
    private val selectedApps: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Must be set before saveSettings() runs so the stored style is the new index rather than the old
        // one.
        notifStyle.intValue = idx
        saveSettings(
            prefs = prefs,
            enabled = enabled,
            privacyMode = privacyMode,
            durationMs = durationMs,
            notifSize = notifSize,
            notifStyle = notifStyle,
            selectedApps = selectedApps
        )
    }
}
