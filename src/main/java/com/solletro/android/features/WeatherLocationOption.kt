/*
 * Lets the user pick a weather location in a dialog backed by Open-Meteo's geocoding search. Each
 * change to the text restarts an effect that clears the list, waits for a pause in typing, then
 * fetches matches on the IO dispatcher and maps each result to a label and a query string. Tapping
 * a row passes its query to the caller, and the confirm button passes the trimmed typed text.
 * Closing the dialog is left to the caller's callbacks.
 */
package com.solletro.android.features

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appPrimaryText
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * displayName is only shown in the list, and query is what a tap hands back.
 */
private data class WeatherLocationOption(val displayName: String, val query: String)

/**
 * Asks for a city or district. As the user types, Open-Meteo's geocoding lists the places found;
 * a tap hands that place's query to [onCitySelected]. The typed text can also be saved as it is.
 */
@Composable
fun WeatherCityPickerDialog(currentCity: String, onDismiss: () -> Unit, onCitySelected: (String) -> Unit) {
    /**
     * Starts from currentCity. remember has no key, so later changes to currentCity do not replace
     * what the user typed.
     */
    val text = remember { mutableStateOf(currentCity) }
    val options = remember { mutableStateOf(emptyList<WeatherLocationOption>()) }
    /**
     * Keyed on the text, so each keystroke cancels the running effect, including its delay or
     * search, and a superseded search never overwrites newer options.
     */
    LaunchedEffect(text.value) {
        val name = text.value.trim()
        // Cleared first so that matches for older text vanish at once, and blank text leaves the
        // list empty.
        options.value = emptyList()
        if (name.isEmpty()) return@LaunchedEffect
        delay(300) // searches once typing pauses
        // Network or JSON failures show as an empty list. CancellationException is rethrown so
        // that a superseded effect stops instead of assigning a result.
        options.value = runCatching { searchWeatherLocations(name) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Şehir veya ilçe") },
        text = {
            Column {
                OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true)
                // The height cap keeps up to ten results scrolling inside the dialog.
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    items(options.value) { option ->
                        Text(
                            option.displayName,
                            color = appPrimaryText,
                            modifier = Modifier.fillMaxWidth().clickable { onCitySelected(option.query) }.padding(vertical = 10.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCitySelected(text.value.trim()) },
                enabled = text.value.isNotBlank()
            ) { Text(AppStrings.get("save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.get("cancel")) } }
    )
}

/** Open-Meteo's geocoding, as İleri hava searches it, for up to ten places named [name]. */
private suspend fun searchWeatherLocations(name: String): List<WeatherLocationOption> = withContext(Dispatchers.IO) {
    // Encoded so that spaces and non-ASCII letters survive in the URL, for example a space becomes
    // "+".
    val query = URLEncoder.encode(name, "UTF-8")
    // count=10 limits the results. readText blocks, which is why this runs on the IO dispatcher.
    val json = JSONObject(URL("https://geocoding-api.open-meteo.com/v1/search?name=$query&count=10&language=tr&format=json").readText())
    // A reply without a results array yields an empty list rather than an exception.
    val results = json.optJSONArray("results") ?: return@withContext emptyList()
    (0 until results.length()).map { i ->
        val place = results.getJSONObject(i)
        // optString yields a blank value for a missing field, so missing parts drop out of the
        // label and the query below.
        val placeName = place.optString("name")
        val countryCode = place.optString("country_code")
        // For example, name Kadıköy, admin1 Istanbul, country Turkey and code TR give the label
        // "Kadıköy, Istanbul, Turkey" and the query "Kadıköy,TR". distinct turns "Istanbul,
        // Istanbul, Turkey" into "Istanbul, Turkey".
        WeatherLocationOption(
            // The city or district, its province and its country.
            displayName = listOf(placeName, place.optString("admin1"), place.optString("country"))
                .filter { it.isNotBlank() }.distinct().joinToString(", "),
            // OpenWeatherMap's "name,country code" form, which the device asks for.
            query = if (countryCode.isBlank()) placeName else "$placeName,$countryCode"
        )
    }
}
