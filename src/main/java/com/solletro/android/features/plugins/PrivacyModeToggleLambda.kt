/*
 * Provides a reusable Boolean callback for a privacy-mode toggle that stores the new value and
 * then writes the notification settings to prefs through savePreferences.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class PrivacyModeToggleLambda(
  private val privacyModeState: MutableState<Boolean>,
  private val prefs: SharedPreferences,
  private val enabledState: MutableState<Boolean>,
  private val durationMsState: MutableLongState,
  private val notifSizeState: MutableIntState,
  private val notifStyleState: MutableIntState,
  private val selectedAppsState: MutableState<Set<String>>,
) : Function1<Boolean, Unit> {
  override fun invoke(checked: Boolean) {
    // The value is assigned before the save because savePreferences receives the state holder
    // itself rather than a snapshot of the value.
    privacyModeState.value = checked
    savePreferences(prefs, enabledState, privacyModeState, durationMsState, notifSizeState,
        notifStyleState, selectedAppsState)
  }
}
