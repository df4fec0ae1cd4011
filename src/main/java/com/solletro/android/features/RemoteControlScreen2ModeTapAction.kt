/*
 * Routes a tap on a screen mode card to the handler that fits it. Plugin modes are checked first.
 * Next, three mode ids have their own handlers. Every other id goes to openSimpleMode.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoteControlScreen2ModeTapAction(
    val mode: ScreenMode,
    val pluginTapSteps: SnapshotStateMap<String, Int>,
    val viewModel: DeviceViewModel,
    val runtimeState: MutableState<RemoteRuntimeState>,
    val scope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        // A non-null pluginId takes priority over the id, so a plugin mode whose id is
        // MODE_WEATHER still goes to handlePluginTap. Only this path receives pluginTapSteps.
        if (mode.pluginId != null) {
            handlePluginTap(
                pluginTapSteps,
                viewModel,
                runtimeState,
                scope,
                mode,
            )
        } else {
            if (mode.id == "MODE_WEATHER") {
                handleWeatherTap(viewModel, runtimeState, scope)
            } else {
                if (mode.id == "MODE_GIF") {
                    handleGifTap(viewModel, runtimeState, scope)
                } else {
                    if (mode.id == "MODE_POMODORO") {
                        handlePomodoroTap(viewModel, runtimeState, scope)
                    } else {
                        // This is the fallback for any id not matched above, and it passes that id
                        // through as it is.
                        openSimpleMode(
                            viewModel,
                            runtimeState,
                            scope,
                            mode.id,
                        )
                    }
                }
            }
        }
    }
}
