/*
 * Places the data-panel card in a lazy list item by wrapping the card content in
 * WeatherSettingsCard under its title and forwarding every state holder unchanged.
 */
package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Lazy list item showing the Data Panels card. */
internal class WeatherDataPanelItem(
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
    operator fun invoke(receiver: LazyItemScope) {
        WeatherSettingsCard(
            "Veri Panelleri"
        ) {
            // The content object is built anew on each composition and invoked with the card
            // lambda's receiver, which must be a ColumnScope because that is what
            // WeatherDataCardContent.invoke accepts. The arguments follow that constructor's order
            // exactly.
            WeatherDataCardContent(
                showHumidity, deviceViewModel, ws, cityInput, tempUnit, showWind,
                showFeelsLike, displayMode, weatherTheme, isInitialized, statusMessage
            )(this)
        }
    }
}
