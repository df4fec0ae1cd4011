/*
 * Builds the location part of the weather settings card: a tappable row showing the current city,
 * a button to use the device location, and a short hint text. Every piece of state is a holder
 * passed in by the caller, so this composable only reads and writes those holders, and each change
 * recomposes it. Tapping the row sets showCityDialog to open the picker. The button either calls
 * detectLocation with all the settings holders or asks for fine location permission. While
 * detectingLoc is true, the button is disabled and shows a spinner.
 */
package com.solletro.android.features

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver lets the caller place these children straight into its own Column,
 * where they stack vertically. It also keeps the caller's spacing and alignment.
 */
@Composable
fun ColumnScope.WeatherSettingsCardContent(
    ws: WeatherSettings,
    tempUnit: MutableIntState,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    displayMode: MutableIntState,
    weatherTheme: MutableIntState,
    cityInput: MutableState<String>,
    showCityDialog: MutableState<Boolean>,
    detectingLoc: MutableState<Boolean>,
    isInitialized: MutableState<Boolean>,
    context: Context,
    weatherLocPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    deviceViewModel: DeviceViewModel,
    statusMessage: MutableState<String>
) {
    // clip comes before clickable and background, so the press ripple and the fill both stay
    // inside the 12dp rounded corners. Setting showCityDialog to true is the only thing a tap on
    // this row does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { showCityDialog.value = true }
            .background(appSurface.copy(alpha = 0.55f))
            .border(1.dp, appDivider, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.LocationOn, null, tint = appAccent)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left over after the two icons and the spacer.
        // This keeps the trailing arrow pinned to the right edge even for long city names.
        Column(Modifier.weight(1f)) {
            // Shows cityInput exactly as stored, so an empty value renders as a blank line above
            // the hint.
            Text(
                cityInput.value, color = appPrimaryText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                "Şehir veya ilçe seç", color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Icon(Icons.Default.KeyboardArrowRight, null, tint = appSecondaryText)
    }
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = {
            // Detect directly when permission is granted, otherwise ask for it first
            if (context.hasLocationPermission()) {
                // Every settings holder is passed along with ws, so detectLocation can update the
                // city and the displayed settings together.
                detectLocation(
                    context = context,
                    scope = scope,
                    detectingLoc = detectingLoc,
                    statusMessage = statusMessage,
                    cityInput = cityInput,
                    deviceViewModel = deviceViewModel,
                    ws = ws,
                    isInitialized = isInitialized,
                    tempUnit = tempUnit,
                    showHumidity = showHumidity,
                    showWind = showWind,
                    showFeelsLike = showFeelsLike,
                    displayMode = displayMode,
                    weatherTheme = weatherTheme
                )
            } else {
                // Without permission this tap only requests it and does not detect anything. The
                // grant or deny result goes to whatever callback weatherLocPermLauncher was
                // registered with.
                weatherLocPermLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !detectingLoc.value,
        shape = RoundedCornerShape(12.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, appAccent)
    ) {
        // This branch reads the same detectingLoc flag that drives enabled above. Whatever sets
        // the flag both swaps in the spinner and blocks further taps until it is cleared.
        if (detectingLoc.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                color = appAccent
            )
            Spacer(Modifier.width(8.dp))
            Text("Konum alınıyor…", color = appAccent)
        } else {
            Icon(Icons.Default.LocationOn, null, tint = appAccent, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Konumumu Kullan", color = appAccent)
        }
    }
    Spacer(Modifier.height(8.dp))
    // A static hint about city search and the location that gets saved. It depends on no state, so
    // it never changes on recomposition.
    Text(
        "Open-Meteo araması tüm şehirleri ve ilçe sonuçlarını getirir; ESP32 için OpenWeatherMap uyumlu konum kaydedilir.",
        color = appSecondaryText,
        style = MaterialTheme.typography.labelSmall
    )
}
