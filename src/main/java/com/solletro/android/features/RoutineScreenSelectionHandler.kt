/*
 * Builds one screen id's checkbox callback: true appends the id, false removes its first
 * occurrence, and both clear routineSaveError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun routineScreenSelectionHandler(
    routineSelectedScreens: SnapshotStateList<String>,
    id: String,
    routineSaveError: MutableState<String?>,
): (Boolean) -> Unit = {
    if (it) routineSelectedScreens.add(id) else routineSelectedScreens.remove(id)
    routineSaveError.value = null
}
