/*
 * Shows one selectable chip per weather theme and, below them, the current status message. The
 * selected theme is stored as its list index in weatherThemeState. Each tap writes that index and
 * then calls saveAndRefresh with every settings holder. The status text comes from the same
 * statusMessageState holder that is passed to saveAndRefresh.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Keeps the settings holders only to pass them to saveAndRefresh. weatherSettings may be null here
 * and is forwarded as it is.
 */
internal class ThemeChipsContent(
    private val weatherThemeState: MutableIntState,
    private val deviceViewModel: DeviceViewModel,
    private val weatherSettings: WeatherSettings?,
    private val cityInputState: MutableState<String>,
    private val tempUnitState: MutableIntState,
    private val showHumidityState: MutableState<Boolean>,
    private val showWindState: MutableState<Boolean>,
    private val showFeelsLikeState: MutableState<Boolean>,
    private val displayModeState: MutableIntState,
    private val isInitializedState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // A theme's position in this list is its stored value: 0, 1 or 2. Reordering the labels
        // changes which theme a saved number selects.
        val themes = listOf("Klasik", "Minimal", "Kart")
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each chip compares its own index with weatherThemeState. So exactly one chip is
            // selected while the value is 0 to 2, and none is selected for any other value.
            themes.forEachIndexed { index, theme ->
                val selected = weatherThemeState.intValue == index
                // Tapping the second chip, for example, sets weatherThemeState to 1 before
                // saveAndRefresh reads the holders. Tapping the chip that is already selected
                // makes the call again with the same value.
                UnitChip(
                    label = theme,
                    selected = selected,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        weatherThemeState.intValue = index
                        saveAndRefresh(deviceViewModel, weatherSettings, cityInputState, tempUnitState, showHumidityState, showWindState, showFeelsLikeState, displayModeState, weatherThemeState, isInitializedState, statusMessageState)
                    },
                )
            }
        }

        // A blank or whitespace-only message hides both the spacer and the text, so no gap appears
        // under the chips when there is nothing to show.
        val status = statusMessageState.value
        if (status.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = status,
                color = appAccent,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
