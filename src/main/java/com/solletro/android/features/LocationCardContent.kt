/*
 * Renders the location settings card and, when requested, a city picker dialog on top of it. All
 * state lives in Compose state holders that the caller passes in. The class only reads and writes
 * those holders and forwards them to WeatherSettingsCardContent and saveAndRefresh. Choosing a
 * city writes the city, clears focus and closes the dialog before saveAndRefresh is called, so
 * that call sees the new values.
 */
package com.solletro.android.features

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's state holders and collaborators so invoke can forward them unchanged. It
 * owns none of them, so a write here is seen by every other composable reading the same holder.
 */
internal class LocationCardContent(
    private val showCityDialogState: MutableState<Boolean>,
    private val cityInputState: MutableState<String>,
    private val detectingLocState: MutableState<Boolean>,
    private val context: Context,
    private val weatherLocPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val statusMessageState: MutableState<String>,
    private val deviceViewModel: DeviceViewModel,
    private val weatherSettings: WeatherSettings,
    private val tempUnitState: MutableIntState,
    private val showHumidityState: MutableState<Boolean>,
    private val showWindState: MutableState<Boolean>,
    private val showFeelsLikeState: MutableState<Boolean>,
    private val displayModeState: MutableIntState,
    private val weatherThemeState: MutableIntState,
    private val isInitializedState: MutableState<Boolean>,
    private val focusManager: FocusManager,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The card body gets the same holders as the dialog below, so edits in either place act on
        // one shared set of values.
        WeatherSettingsCard(
            title = "Konum",
            content = {
                WeatherSettingsCardContent(
                    weatherSettings, tempUnitState, showHumidityState, showWindState, showFeelsLikeState,
                    displayModeState, weatherThemeState, cityInputState, showCityDialogState, detectingLocState,
                    isInitializedState, context, weatherLocPermLauncher, scope, deviceViewModel, statusMessageState,
                )
            },
        )

        // Reading the value here ties this composition to the flag, so setting showCityDialogState
        // to true anywhere recomposes this code and opens the dialog.
        val showDialog = showCityDialogState.value
        if (showDialog) {
            val cityInput = cityInputState.value
            // Dismissing only hides the dialog; the lambda is kept across recompositions
            val onDismiss: () -> Unit = remember { { hideCityDialog(showCityDialogState) } }
            // On selection, the city is stored and the dialog flag set to false before
            // saveAndRefresh runs, so the holders it receives already carry the chosen city.
            // Clearing focus removes focus from any field that still holds it.
            WeatherCityPickerDialog(
                currentCity = cityInput,
                onDismiss = onDismiss,
                onCitySelected = { city ->
                    cityInputState.value = city
                    focusManager.clearFocus()
                    showCityDialogState.value = false
                    saveAndRefresh(deviceViewModel, weatherSettings, cityInputState, tempUnitState, showHumidityState, showWindState, showFeelsLikeState, displayModeState, weatherThemeState, isInitializedState, statusMessageState)
                },
            )
        }
    }
}
