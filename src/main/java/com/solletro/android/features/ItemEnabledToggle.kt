/*
 * Builds one item's enabled-toggle callback, which updates that list entry and then hands the
 * whole list to saveCurrentSettings.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * item and index are captured when the callback is built, so the copy starts from that captured
 * item, not from whatever items[index] holds when it runs.
 */
internal fun itemEnabledToggle(
    items: SnapshotStateList<ContentItem>,
    index: Int,
    item: ContentItem,
    settings: DeviceSettings?,
    currentRoutineDraft: RoutineSettingsDraft,
    viewModel: DeviceViewModel,
    savedRoutineDraft: MutableState<RoutineSettingsDraft?>,
): (Boolean) -> Unit = { enabled ->
    items[index] = item.copy(enabled = enabled)
    saveCurrentSettings(
        currentSettings = settings,
        routineDraft = currentRoutineDraft,
        contentItems = items,
        viewModel = viewModel,
        savedRoutineDraft = savedRoutineDraft,
    )
}
