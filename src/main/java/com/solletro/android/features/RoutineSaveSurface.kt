/*
 * Wraps the routine settings panel in a full-width, rounded, elevated card drawn in the app
 * surface color. It passes every routine state holder, the current and saved drafts, the device
 * settings, content items and view model unchanged to MenuSettingsRoutineContent, then invokes the
 * object that call returns to draw the panel inside the card. Because it extends
 * AnimatedVisibilityScope, it can only be called from inside an AnimatedVisibility content block.
 */
package com.solletro.android.features

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

@Composable
internal fun AnimatedVisibilityScope.RoutineSaveSurface(
    routineSaveErrorState: MutableState<String?>,
    routineSaveInProgressState: MutableState<Boolean>,
    hasPendingRoutineChanges: Boolean,
    savedRoutineDraftState: MutableState<RoutineSettingsDraft?>,
    routineSelectedScreens: SnapshotStateList<String>,
    routineEnabledState: MutableState<Boolean>,
    routineModeFastState: MutableState<Boolean>,
    routineShuffleState: MutableState<Boolean>,
    routineRandomClockFacesState: MutableState<Boolean>,
    routineShowNotificationsState: MutableState<Boolean>,
    routineBaseTimeState: MutableState<Float>,
    currentRoutineDraft: RoutineSettingsDraft,
    settings: DeviceSettings,
    items: SnapshotStateList<ContentItem>,
    viewModel: DeviceViewModel,
) {
    // The padding is 16 dp horizontally and 12 dp vertically around the card, and the shadow
    // elevation is set higher than the tonal elevation.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp, 12.dp),
        shape = RoundedCornerShape(18.dp),
        color = appSurface,
        tonalElevation = 8.dp,
        shadowElevation = 14.dp,
    ) {
        // The content object is rebuilt on each recomposition of this card and invoked at once, so
        // it works from the state values passed in on that pass.
        MenuSettingsRoutineContent(
            routineSaveError = routineSaveErrorState,
            routineSaveInProgress = routineSaveInProgressState,
            hasPendingRoutineChanges = hasPendingRoutineChanges,
            savedRoutineDraft = savedRoutineDraftState,
            routineSelectedScreens = routineSelectedScreens,
            routineEnabled = routineEnabledState,
            routineModeFast = routineModeFastState,
            routineShuffle = routineShuffleState,
            routineRandomClockFaces = routineRandomClockFacesState,
            routineShowNotifications = routineShowNotificationsState,
            routineBaseTime = routineBaseTimeState,
            currentRoutineDraft = currentRoutineDraft,
            settings = settings,
            items = items,
            viewModel = viewModel,
        ).invoke()
    }
}
