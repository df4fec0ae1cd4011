/*
 * Looks up a city by name with the Open-Meteo geocoding API, loads a three-day forecast for the
 * first match, and keeps every result, busy flag and error in one StateFlow. aramaGuncelle stores
 * the search text, and sehirAra reads it back. On success, sehirAra saves the coordinates and then
 * calls havaCek, which fills the daily and hourly lists. sendToEsp copies those daily values into
 * plugin settings through the repository, so it sends only the city until a forecast has loaded.
 * Failures never throw out of these methods; they become an error string in the state.
 */
package com.solletro.android.features.plugins

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class IleriHavaDurumuViewModel(
    private val repository: DeviceRepository
) : ViewModel() {

    /**
     * The only writable copy of the screen state. Every change goes through update with copy, so
     * fields that other coroutines set are kept.
     */
    private val _state = MutableStateFlow(IleriHavaUiState())
    val state: StateFlow<IleriHavaUiState> = _state

    fun aramaGuncelle(text: String) = _state.update { it.copy(sehirArama = text) }

    fun sehirAra() {
        // Blank or whitespace-only text returns before any coroutine starts, so the previous city
        // and forecast stay on screen.
        if (_state.value.sehirArama.isBlank()) return
        viewModelScope.launch {
            _state.update { it.copy(isSearching = true, error = null) }
            try {
                // The text is trimmed and URL-encoded before it goes into the query, so "Yeni
                // Mahalle" becomes "Yeni+Mahalle".
                val query = URLEncoder.encode(_state.value.sehirArama.trim(), "UTF-8")
                // count=1 asks for a single match, which is why only index 0 is read below.
                val url = "https://geocoding-api.open-meteo.com/v1/search?name=$query&count=1&language=tr&format=json"

                // The blocking read runs on the IO dispatcher, and any network or HTTP failure
                // lands in the catch below.
                val responseText = withContext(Dispatchers.IO) {
                    URL(url).readText()
                }

                val json = JSONObject(responseText)
                val results = json.optJSONArray("results")

                // A missing or empty "results" array is treated as no match, not as an exception.
                if (results == null || results.length() == 0) {
                    _state.update {
                        it.copy(
                            isSearching = false,
                            error = "\u015eehir bulunamad\u0131: '${_state.value.sehirArama}'"
                        )
                    }
                    return@launch
                }

                val first = results.getJSONObject(0)
                val lat = first.getDouble("latitude")
                val lon = first.getDouble("longitude")
                // The label is "name, country", or just the name when country is blank, because
                // optString gives an empty string for absent keys.
                val sehir = "${first.optString("name")}${if (first.optString("country").isNotBlank()) ", ${first.optString("country")}" else ""}"

                _state.update {
                    it.copy(
                        sehir = sehir,
                        latitude = lat,
                        longitude = lon,
                        isSearching = false,
                        error = null
                    )
                }

                // This is called only after the coordinates are in state, because havaCek reads
                // them from there.
                havaCek()
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSearching = false, error = "Geocoding hatas\u0131: ${e.message}")
                }
            }
        }
    }

    private fun havaCek() {
        val lat = _state.value.latitude
        val lon = _state.value.longitude
        // When both coordinates are exactly 0.0, no location counts as chosen and no request is
        // sent.
        if (lat == 0.0 && lon == 0.0) return

        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                // timezone=auto returns local dates and times, which the hourly filter must match
                // against the daily date. forecast_days=3 matches the fixed three-day loop below.
                val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                        "&daily=temperature_2m_max,temperature_2m_min,weathercode" +
                        "&hourly=temperature_2m,weathercode" +
                        "&timezone=auto" +
                        "&forecast_days=3"

                val responseText = withContext(Dispatchers.IO) {
                    URL(url).readText()
                }

                val json = JSONObject(responseText)

                // G\u00fcnl\u00fck tahminler
                val daily = json.getJSONObject("daily")
                val dailyDates = daily.getJSONArray("time")
                val dailyMaxTemps = daily.getJSONArray("temperature_2m_max")
                val dailyMinTemps = daily.getJSONArray("temperature_2m_min")
                val dailyCodes = daily.getJSONArray("weathercode")

                // If fewer than three daily entries come back, getString throws and the whole
                // fetch ends in the catch.
                val gunluk = (0 until 3).map { i ->
                    val dateStr = dailyDates.getString(i)
                    // "yyyy-MM-dd" format\u0131ndan g\u00fcn ad\u0131 bul
                    val cal = Calendar.getInstance()
                    // If parsing fails, cal keeps the current time, so the day name falls back to
                    // today's weekday.
                    try {
                        cal.time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateStr)!!
                    } catch (_: Exception) { }
                    // Calendar.MONDAY is 2, so Monday maps to index 0 and Sunday (1) to 6. Day 0
                    // is always "Bugün" whatever the date.
                    val gunAdi = if (i == 0) "Bug\u00fcn" else GUNLER.getOrNull((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) ?: "?"

                    GunlukTahmin(
                        tarih = dateStr,
                        maxTemp = dailyMaxTemps.getDouble(i).toInt(),
                        minTemp = dailyMinTemps.getDouble(i).toInt(),
                        weatherCode = dailyCodes.getInt(i),
                        gunAdi = if (gunAdi == "GUNLER[-1]") "?" else gunAdi
                    )
                }

                // Saatlik tahminler (bug\u00fcn i\u00e7in)
                val hourly = json.getJSONObject("hourly")
                val hourlyTimes = hourly.getJSONArray("time")
                val hourlyTemps = hourly.getJSONArray("temperature_2m")
                val hourlyCodes = hourly.getJSONArray("weathercode")

                // Bug\u00fcn\u00fcn tarihini bul
                val bugun = dailyDates.getString(0)
                // Today's 24 hourly points are cut to every third one (indices 0, 3, …, 21), which
                // gives 8 entries starting at midnight.
                val saatlik = (0 until hourlyTimes.length())
                    .filter { hourlyTimes.getString(it).startsWith(bugun) }
                    .map { i ->
                        SaatlikTahmin(
                            saat = hourlyTimes.getString(i).substringAfterLast("T").take(5), // "14:00"
                            temp = hourlyTemps.getDouble(i).toInt(),
                            weatherCode = hourlyCodes.getInt(i)
                        )
                    }
                    .filterIndexed { idx, _ -> idx % 3 == 0 } // 3 saatte bir al

                // isLoading goes back to false only here or in the catch.
                _state.update {
                    it.copy(
                        gunlukTahminler = gunluk,
                        bugunSaatlik = saatlik,
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isLoading = false, error = "Hava verisi al\u0131namad\u0131: ${e.message}")
                }
            }
        }
    }

    /**
     * The index is stored without a range check against gunlukTahminler.
     */
    fun gunSec(index: Int) = _state.update { it.copy(secilenGun = index) }

    fun sendToEsp(pluginId: String = "ileri_hava") {
        viewModelScope.launch {
            _state.update { it.copy(isSending = true) }
            try {
                val plugins = repository.getScreenPlugins()
                // Only a plugin with this id that is also active counts as installed; otherwise
                // the method stops before any settings are saved.
                val isInstalled = plugins.plugins.any { it.id == pluginId && it.isActive }
                if (!isInstalled) {
                    _state.update { it.copy(isSending = false, error = "Plugin hen\u00fcz kurulmam\u0131\u015f. Pluginler ekran\u0131ndan \u00f6nce \"\u0130leri Hava\" pluginini kurun.") }
                    return@launch
                }
                // Days are flattened into numbered keys such as gun0_max, gun0_min, gun0_kod and
                // gun0_ad, then gun1_*, and so on.
                val settings = mutableMapOf<String, String>()
                settings["sehir"] = _state.value.sehir
                _state.value.gunlukTahminler.forEachIndexed { i, g ->
                    settings["gun${i}_max"] = g.maxTemp.toString()
                    settings["gun${i}_min"] = g.minTemp.toString()
                    settings["gun${i}_kod"] = g.weatherCode.toString()
                    settings["gun${i}_ad"] = g.gunAdi
                }
                repository.savePluginSettings(pluginId, settings)
                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // sendSuccess stays true for 1.5 seconds and then resets; isSending was already
                // cleared.
                delay(1500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                // On failure only isSending and error change, so sendSuccess keeps its earlier
                // value.
                _state.update { it.copy(isSending = false, error = "ESP32'ye g\u00f6nderilemedi: ${e.message}") }
            }
        }
    }
}
