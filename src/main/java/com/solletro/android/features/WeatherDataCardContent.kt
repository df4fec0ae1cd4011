/*
 * Renders the three data-panel switches of the weather settings card: humidity, wind and
 * feels-like temperature, each in its own row with a divider between rows. Each row reads its flag
 * from a shared MutableState to set the checked position. Each row also gets a callable toggle
 * object, which writes the new flag and then hands the whole settings state to saveAndRefresh. The
 * view model, the settings object and all the state holders come in through the constructor and
 * are forwarded unchanged, so the card and its toggles work on the same state instances.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.solletro.android.ui.theme.appDivider
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Content composable for the Data Panels card. */
internal class WeatherDataCardContent(
    private val showHumidity: MutableState<Boolean>,
    private val deviceViewModel: DeviceViewModel,
    private val ws: WeatherSettings,
    private val cityInput: MutableState<String>,
    private val tempUnit: MutableIntState,
    private val showWind: MutableState<Boolean>,
    private val showFeelsLike: MutableState<Boolean>,
    private val displayMode: MutableIntState,
    private val weatherTheme: MutableIntState,
    private val isInitialized: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // Reading showHumidity.value here ties this row to that state, so the switch redraws when
        // it changes. The toggle takes its own flag first and the other two flags after it. All
        // three flags share one type, so a swapped pair would still compile.
        WeatherToggleRow(
            icon = Icons.Default.WaterDrop,
            iconColor = Color(0xFF5AC8FA),
            title = "Nem",
            subtitle = "Hava nemi yüzdesi",
            checked = showHumidity.value,
            onCheckedChange =
                WeatherSettingsHumidityToggle(
                    showHumidity, deviceViewModel, ws, cityInput, tempUnit, showWind,
                    showFeelsLike, displayMode, weatherTheme, isInitialized, statusMessage
                )
        )
        HorizontalDivider(color = appDivider)

        // The wind toggle takes showWind first, then humidity, then feels-like, and these
        // arguments must follow that constructor order.
        WeatherToggleRow(
            icon = Icons.Default.Air,
            iconColor = Color(0xFF30D158),
            title = "Rüzgar",
            subtitle = "Rüzgar hızı (m/s)",
            checked = showWind.value,
            onCheckedChange =
                WeatherSettingsWindToggle(
                    showWind, deviceViewModel, ws, cityInput, tempUnit, showHumidity,
                    showFeelsLike, displayMode, weatherTheme, isInitialized, statusMessage
                )
        )
        HorizontalDivider(color = appDivider)

        WeatherToggleRow(
            icon = Icons.Default.Thermostat,
            iconColor = Color(0xFFFF9500),
            title = "Hissedilen Sıcaklık",
            subtitle = "Rüzgar faktörüyle sıcaklık",
            checked = showFeelsLike.value,
            onCheckedChange =
                WeatherSettingsFeelsLikeToggle(
                    showFeelsLike, deviceViewModel, ws, cityInput, tempUnit, showHumidity,
                    showWind, displayMode, weatherTheme, isInitialized, statusMessage
                )
        )
    }
}
