/*
 * Sets the notification size state to a fixed index and then saves all settings; it is a function
 * object, so it can be handed over directly as a click handler.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class NotifSizeSelect(
    private val idx: Int,
    private val notifSize: MutableIntState,
    private val prefs: SharedPreferences,
    private val enabled: MutableState<Boolean>,
    private val privacyMode: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val notifStyle: MutableIntState,
    private val selectedApps: MutableState<Set<String>>
): () -> Unit {
    override fun invoke() {
        notifSize.intValue = idx
        // Runs after the assignment, so the saved settings include the new size.
        saveSettings(prefs, enabled, privacyMode, durationMs, notifSize, notifStyle, selectedApps)
    }
}
