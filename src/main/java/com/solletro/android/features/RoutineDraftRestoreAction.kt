/*
 * Reverts the editable routine settings to the last saved draft, packaged as a no-argument
 * callback that can be passed straight to a click handler. It copies the saved draft into each
 * routine state holder through applyRoutineDraft, then clears any pending save error.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RoutineDraftRestoreAction(
    private val savedRoutineDraftState: MutableState<RoutineSettingsDraft?>,
    private val routineSelectedScreens: SnapshotStateList<String>,
    private val routineEnabledState: MutableState<Boolean>,
    private val routineModeFastState: MutableState<Boolean>,
    private val routineShuffleState: MutableState<Boolean>,
    private val routineRandomClockFacesState: MutableState<Boolean>,
    private val routineShowNotificationsState: MutableState<Boolean>,
    private val routineBaseTimeState: MutableState<Float>,
    private val routineSaveErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no saved draft the routine states keep their current values, but the error below is
        // still cleared.
        savedRoutineDraftState.value?.let {
            applyRoutineDraft(
                routineSelectedScreens,
                routineEnabledState,
                routineModeFastState,
                routineShuffleState,
                routineRandomClockFacesState,
                routineShowNotificationsState,
                routineBaseTimeState,
                it,
            )
        }
        routineSaveErrorState.value = null
    }
}
