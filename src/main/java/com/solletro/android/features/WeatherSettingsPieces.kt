/*
 * Builds the weather settings screen's shared pieces and the two actions behind it.
 * WeatherSettingsCard frames every section, and the header, forecast and hourly cards draw
 * straight from a WeatherSettings snapshot that may still be null while loading. The screen keeps
 * each editable setting in its own MutableState or MutableIntState and passes them all to
 * saveAndRefresh. saveAndRefresh folds them into a copy of the snapshot and hands it to
 * DeviceViewModel. detectLocation looks up a city name off the main thread, writes it into
 * cityInput, and then calls saveAndRefresh with the same set of states.
 */
package com.solletro.android.features

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

/** A titled card that every weather settings section sits in. */
@Composable
fun WeatherSettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card is inset 16dp on each side, the same horizontal padding the push button uses, so
    // the sections and the button line up.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = appPrimaryText, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // A Spacer with only top padding works as an 8dp gap between the title and the section
            // body.
            Spacer(Modifier.padding(top = 8.dp))
            // The content lambda runs inside this Column, which is why callers get a ColumnScope
            // receiver.
            content()
        }
    }
}

/** A selectable chip of the unit, mode and theme choices. */
@Composable
fun UnitChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only the selected state is recoloured: accent fill with a white label. Unselected chips keep
    // the default FilterChip colours.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = appAccent, selectedLabelColor = Color.White)
    )
}

/** An icon, a title with a subtitle, and a switch. */
@Composable
fun WeatherToggleRow(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Rows are vertically centred, so the 22dp icon and the switch line up with the two-line text
    // block.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services read only the title and
        // subtitle texts.
        Icon(icon, null, tint = iconColor, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the icon and switch leave, so long titles
        // wrap instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = appPrimaryText, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Sends every current weather setting to the device once the screen has loaded them. The view
 * model shows the saved settings at once, so the screen reads them back from its state.
 */
fun saveAndRefresh(
    deviceViewModel: DeviceViewModel,
    ws: WeatherSettings?,
    cityInput: MutableState<String>,
    tempUnit: MutableIntState,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    displayMode: MutableIntState,
    weatherTheme: MutableIntState,
    isInitialized: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // Nothing is saved before the screen has marked its states as loaded or while no snapshot
    // exists. In that case the status message is left untouched too.
    if (!isInitialized.value || ws == null) return
    // copy keeps every other field of the snapshot, such as the current readings and forecasts,
    // and replaces only the seven user-editable settings.
    deviceViewModel.saveWeatherSettings(
        ws.copy(
            weatherCity = cityInput.value,
            weather_unit = tempUnit.intValue,
            weather_show_humidity = showHumidity.value,
            weather_show_wind = showWind.value,
            weather_show_feels_like = showFeelsLike.value,
            weather_display_mode = displayMode.intValue,
            weather_theme = weatherTheme.intValue
        )
    )
    // The status text is set as soon as the save call returns. It does not wait for any result
    // from the device.
    statusMessage.value = "Kaydedildi"
}

/**
 * Granting either fine or coarse location is enough for true, so a user who allowed only
 * approximate location still passes.
 */
fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Takes the phone's last known position, names its town with the platform geocoder and saves it
 * as the weather city. Without a position or a name the city stays as it is.
 */
@Suppress("DEPRECATION", "MissingPermission")
fun detectLocation(
    context: Context,
    scope: CoroutineScope,
    detectingLoc: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    cityInput: MutableState<String>,
    deviceViewModel: DeviceViewModel,
    ws: WeatherSettings?,
    isInitialized: MutableState<Boolean>,
    tempUnit: MutableIntState,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    displayMode: MutableIntState,
    weatherTheme: MutableIntState,
) {
    // The busy flag is raised before the coroutine starts, so the UI can show progress at once. It
    // is lowered again on every path once the lookup finishes.
    detectingLoc.value = true
    scope.launch {
        // Both the location lookup and the synchronous Geocoder call can block, so they run on the
        // IO dispatcher. runCatching turns any thrown error, such as a SecurityException from a
        // missing permission, into a null city.
        val city = withContext(Dispatchers.IO) {
            runCatching {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Providers come from getProviders(true), so only enabled ones are asked. The
                // first provider with a cached fix wins, and no fresh fix is requested.
                val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
                    ?: return@runCatching null
                // Only one address is asked for. The name falls back from subAdminArea to locality
                // to adminArea; for example, an address with no subAdminArea but locality "X"
                // gives "X".
                Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull()?.let { it.subAdminArea ?: it.locality ?: it.adminArea }
            }.getOrNull()
        }
        // This runs back on the scope's own dispatcher after withContext, so the state writes
        // happen there.
        detectingLoc.value = false
        // A null or blank name shows the failure message and leaves cityInput and the saved
        // settings as they were.
        if (city.isNullOrBlank()) {
            statusMessage.value = "Konum alınamadı"
            return@launch
        }
        // cityInput must be set before saveAndRefresh, because saveAndRefresh reads the city from
        // this state rather than from a parameter.
        cityInput.value = city
        saveAndRefresh(
            deviceViewModel, ws, cityInput, tempUnit, showHumidity, showWind, showFeelsLike,
            displayMode, weatherTheme, isInitialized, statusMessage
        )
    }
}

/** The device's current weather: temperature, description and the values of its panels. */
@Composable
fun WeatherSettingsHeader(ws: WeatherSettings?) {
    // While the snapshot is null, only a loading text is shown under the title.
    WeatherSettingsCard(AppStrings.get("weather")) {
        if (ws == null) {
            Text(AppStrings.get("loading"), color = appSecondaryText)
        } else {
            // A weather_unit of 1 shows F. Any other value, including 0 or an unknown one, shows
            // C.
            Text(
                "${ws.weatherCity}  ${ws.currentTemp}°${if (ws.weather_unit == 1) "F" else "C"}",
                color = appPrimaryText,
                style = MaterialTheme.typography.headlineSmall
            )
            // The description line is left out entirely when it is blank, rather than drawn empty.
            if (ws.currentDesc.isNotBlank()) Text(ws.currentDesc, color = appSecondaryText)
            // The feels-like value shows only a degree sign with no unit letter, unlike the
            // temperature above it.
            Text(
                "Nem %${ws.currentHumidity} · Rüzgar ${ws.currentWindSpeed} m/s · Hissedilen ${ws.currentFeelsLike}°",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Draws one row per forecast day, with the label on the left and min / max on the right. With a
 * null snapshot the card shows only its title, and the number of rows follows the list, not the
 * card's title.
 */
@Composable
fun WeatherSettingsForecastDays(ws: WeatherSettings?) {
    WeatherSettingsCard("3 Günlük Tahmin") {
        ws?.forecastDays?.forEach { day ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(day.label, color = appPrimaryText)
                Text("${day.minTemp}° / ${day.maxTemp}°", color = appSecondaryText)
            }
        }
    }
}

/**
 * Draws one row per hourly slot, with time and temperature at opposite ends. A null snapshot
 * leaves just the titled card.
 */
@Composable
fun WeatherSettingsHourlySlots(ws: WeatherSettings?) {
    WeatherSettingsCard("Saatlik") {
        ws?.hourlySlots?.forEach { slot ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(slot.timeStr, color = appPrimaryText)
                Text("${slot.temp}°", color = appSecondaryText)
            }
        }
    }
}

/** Switches the device to its weather screen. */
@Composable
fun WeatherSettingsPushButton(deviceViewModel: DeviceViewModel = koinViewModel()) {
    // The tap sends the "set_mode" remote command with "MODE_WEATHER". The view model defaults to
    // the one Koin resolves for this composition.
    Button(
        onClick = { deviceViewModel.sendRemoteControlCommand("set_mode", "MODE_WEATHER") },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
    ) { Text("Hava Durumunu Cihazda Göster") }
}
