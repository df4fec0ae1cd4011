/*
 * Fetches currency rates and gold prices, turns them into the rates of the user's chosen pairs,
 * and pushes the enabled pairs to the "doviz" screen plugin through the repository. Startup, the
 * timer loop and setting changes all call fetchRates, which fills the usdRates and goldPrices
 * fields on the IO dispatcher and then rebuilds the pairs in the state through calcRate.
 * pushRatesToEsp reads only that state, so it sends whatever the last fetch produced. The enabled
 * pairs and the update frequency are saved in AppPreferences and read back when the state is
 * created.
 */
package com.solletro.android.features.plugins

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.settings.AppPreferences
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DovizViewModel(
    private val repository: DeviceRepository,
    private val context: Context
) : ViewModel() {

    private val prefs = AppPreferences(context)

    /**
     * Pairs start from defaultPairs, and a pair is enabled only if its pairKey is in the saved
     * set.
     */
    private val _state = MutableStateFlow(
        DovizUiState(
            pairs = defaultPairs.map { it.copy(enabled = prefs.getEnabledDovizPairs().contains(it.pairKey())) },
            guncellemeFrekansi = prefs.getDovizFrequency()
        )
    )
    val state: StateFlow<DovizUiState> = _state

    /**
     * Holds units of each currency per 1 USD; if the USD request fails, the previous map stays in
     * use.
     */
    private var usdRates: Map<String, Double> = emptyMap()
    /**
     * A failed gold request leaves the previous prices here, so gold pairs keep their old values.
     */
    private var goldPrices: Map<String, Double> = emptyMap()

    private var autoUpdateJob: Job? = null

    init {
        // MANUAL gets no background worker; only a manual fetch refreshes it.
        if (_state.value.guncellemeFrekansi != UpdateFrequency.MANUAL) {
            DataUpdateWorker.schedule(context, "doviz", _state.value.guncellemeFrekansi)
        }
        fetchRates()
        restartAutoUpdate()
    }

    // Tercihlerde ve eski kur eşleştirmesinde kullanılan anahtar
    private fun DovizPair.pairKey(): String =
        if (isGold) "gold:$goldKey" else "$from/$to"

    fun fetchRates() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                withContext(Dispatchers.IO) {
                    // Döviz kurları — open.er-api.com
                    val erResponse = URL("https://open.er-api.com/v6/latest/USD").readText()
                    val erJson = JSONObject(erResponse)
                    val rates = erJson.getJSONObject("rates")
                    // Maps every currency code in the response to its rate against USD.
                    usdRates = rates.keys().asSequence().associateWith { rates.getDouble(it) }

                    // Altın — finans.truncgil.com
                    try {
                        val goldResponse = URL("https://finans.truncgil.com/today.json").readText()
                        val goldJson = JSONObject(goldResponse)
                        val gp = mutableMapOf<String, Double>()
                        listOf("gram-altin", "ceyrek-altin").forEach { key ->
                            if (goldJson.has(key)) {
                                val item = goldJson.getJSONObject(key)
                                // Sayısal fiyat "Satış" anahtarından okunur
                                val priceStr = item.optString("Satış", "0")
                                    .replace(".", "")   // Türkçe binlik ayracı
                                    .replace(",", ".")  // Türkçe ondalık ayracı
                                    .replace("$", "")
                                    .trim()
                                // A missing or unparsable price becomes 0.0, not an error.
                                gp[key] = priceStr.toDoubleOrNull() ?: 0.0
                            }
                        }
                        goldPrices = gp
                    } catch (_: Exception) {
                        // Altın opsiyonel — döviz çalışmaya devam eder
                    }
                }

                val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                _state.update { s ->
                    val oldRates = s.pairs.associate { it.pairKey() to it.rate }
                    val updated = s.pairs.map { pair ->
                        val newRate = calcRate(pair)
                        val oldRate = oldRates[pair.pairKey()] ?: 0.0
                        val change = if (oldRate > 0) newRate - oldRate else 0.0
                        pair.copy(rate = newRate, change = change)
                    }
                    s.copy(pairs = updated, isLoading = false, lastUpdated = timeStr)
                }

                // Automatic modes push silently after every fetch; MANUAL waits for an explicit
                // sendToEsp.
                if (_state.value.guncellemeFrekansi != UpdateFrequency.MANUAL) {
                    pushRatesToEsp(showFeedback = false)
                }
            } catch (e: Exception) {
                // Only a failure of the USD rates ends up here, because gold errors are caught
                // inside.
                _state.update { it.copy(isLoading = false, error = "Kur verileri alınamadı: ${e.message}") }
            }
        }
    }

    /**
     * Converts through USD: with EUR at 0.92 and TRY at 32.0, EUR/TRY = 32.0 / 0.92 ≈ 34.78. A
     * currency missing from the table counts as 1.0, which is the same as USD.
     */
    private fun calcRate(pair: DovizPair): Double {
        if (pair.isGold) {
            return goldPrices[pair.goldKey] ?: 0.0
        }
        val fromRate = usdRates[pair.from] ?: 1.0
        val toRate = usdRates[pair.to] ?: 1.0
        return if (fromRate != 0.0) toRate / fromRate else 0.0
    }

    fun togglePair(pair: DovizPair) {
        _state.update { s ->
            val updated = s.pairs.map { p -> if (p == pair) p.copy(enabled = !p.enabled) else p }
            // Saves the full set of enabled keys, so the stored value always matches the new list.
            val enabledKeys = updated.filter { it.enabled }.map { it.pairKey() }.toSet()
            prefs.setEnabledDovizPairs(enabledKeys)
            s.copy(pairs = updated)
        }
    }

    /**
     * The state must hold the new frequency before restartAutoUpdate, because that method reads
     * the interval from the state.
     */
    fun setGuncellemeFrekansi(freq: UpdateFrequency) {
        prefs.setDovizFrequency(freq)
        _state.update { it.copy(guncellemeFrekansi = freq) }
        restartAutoUpdate()
        DataUpdateWorker.schedule(context, "doviz", freq)
        if (freq != UpdateFrequency.MANUAL) fetchRates()
    }

    private fun restartAutoUpdate() {
        // Cancelling first keeps at most one timer loop running.
        autoUpdateJob?.cancel()
        val intervalMs = _state.value.guncellemeFrekansi.intervalMs
        if (intervalMs <= 0L) return
        // The loop waits before each fetch, because init and the frequency setter already fetch
        // right away.
        autoUpdateJob = viewModelScope.launch {
            while (true) {
                delay(intervalMs)
                fetchRates()
            }
        }
    }

    /**
     * Public entry point; with feedback on by default, the UI sees the sending flag, the success
     * flash and any errors.
     */
    fun sendToEsp(pluginId: String = "doviz", showFeedback: Boolean = true) {
        viewModelScope.launch {
            pushRatesToEsp(pluginId, showFeedback)
        }
    }

    private suspend fun pushRatesToEsp(pluginId: String = "doviz", showFeedback: Boolean) {
        if (showFeedback) _state.update { it.copy(isSending = true, sendSuccess = false) }
        try {
            val screenPlugins = repository.getScreenPlugins()
            // Nothing is sent unless an active plugin with this id exists on the device.
            val pluginInstalled = screenPlugins.plugins.any { it.id == pluginId && it.isActive }
            if (!pluginInstalled) {
                if (showFeedback) {
                    _state.update { it.copy(isSending = false, error = "Plugin henüz kurulmamış. Pluginler ekranından önce \"Döviz Kurları\" pluginini kurun.") }
                }
                return
            }

            val enabled = _state.value.pairs.filter { it.enabled }
            val settings = mutableMapOf<String, String>()
            // Keys are numbered by position among the enabled pairs only; with two enabled you get
            // pair_0_* and pair_1_*, and pair_count is 2. Gold rates use 2 decimals and currency
            // rates use 4, with grouping separators in the default locale.
            enabled.forEachIndexed { i, pair ->
                settings["pair_${i}_from"] = pair.from
                settings["pair_${i}_to"] = pair.to
                settings["pair_${i}_rate"] = if (pair.isGold) "%,.2f".format(pair.rate) else "%,.4f".format(pair.rate)
                // direction: "up" | "down" | "same"
                settings["pair_${i}_direction"] = when {
                    // The 1e-6 margin treats tiny floating-point differences as "same".
                    pair.change > 0.000001 -> "up"
                    pair.change < -0.000001 -> "down"
                    else -> "same"
                }
            }
            settings["pair_count"] = enabled.size.toString()
            // This is the HH:mm time of the last successful fetch.
            settings["last_updated_at"] = _state.value.lastUpdated

            repository.savePluginSettings(pluginId, settings)
            // Silent pushes clear the sending flag and skip the success flash.
            if (!showFeedback) {
                _state.update { it.copy(isSending = false) }
                return
            }
            _state.update { it.copy(isSending = false, sendSuccess = true) }
            // The success flag stays on for 1.5 seconds before it is reset.
            delay(1500)
            _state.update { it.copy(sendSuccess = false) }
        } catch (e: Exception) {
            // Silent pushes swallow their errors, so background updates never show a send error.
            if (showFeedback) {
                _state.update { it.copy(isSending = false, error = "ESP32'ye gönderilemedi: ${e.message}") }
            }
        }
    }
}
