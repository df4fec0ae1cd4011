/*
 * Persists the current routine draft to the device as a no-argument callback: it marks a save in
 * progress and clears the previous error before handing the settings, draft and content items to
 * saveCurrentSettings for an immediate save. The completion callback ends the progress state; on
 * success it records the sent draft as the saved baseline, and on failure it stores the returned
 * error text.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class RoutineSaveAction(
    private val currentRoutineDraft: RoutineSettingsDraft,
    private val routineSaveInProgressState: MutableState<Boolean>,
    private val routineSaveErrorState: MutableState<String?>,
    private val savedRoutineDraftState: MutableState<RoutineSettingsDraft?>,
    private val settings: DeviceSettings,
    private val items: SnapshotStateList<ContentItem>,
    private val viewModel: DeviceViewModel,
) : () -> Unit {
    override fun invoke() {
        val draftToPersist = currentRoutineDraft
        routineSaveInProgressState.value = true
        routineSaveErrorState.value = null
        saveCurrentSettings(
            currentSettings = settings,
            routineDraft = currentRoutineDraft,
            contentItems = items,
            viewModel = viewModel,
            savedRoutineDraft = savedRoutineDraftState,
            includeCurrentRoutineDraft = true,
            immediate = true,
        ) { success: Boolean, error: String? ->
            routineSaveInProgressState.value = false
            if (success) {
                savedRoutineDraftState.value = draftToPersist
            } else {
                // A null error falls back to a fixed message, so a failed save always leaves a
                // non-null error to show.
                routineSaveErrorState.value = error ?: "ESP32 ayarlari kaydedilemedi"
            }
        }
    }
}
