/*
 * Holds the stock screen state in one StateFlow and drives it from user actions: symbols are
 * added, toggled or removed, enabled ones are fetched through the price provider, and the latest
 * quotes become a flat key-value map saved as the "borsa" plugin settings through the repository.
 * Search runs as a debounced job whose results are applied only while its query is still current.
 * An optional loop refetches and sends on a fixed minute interval. Each settings map reads
 * autoCycle and cycleSeconds from the state, so those values must be written to the state before a
 * send starts.
 */
package com.solletro.android.features.plugins

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solletro.shared.domain.repository.DeviceRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * By default, prices come from a composite of two providers given in order, and search uses a
 * composite search provider; both can be replaced through the constructor.
 */
class BorsaViewModel(
    private val repository: DeviceRepository,
    private val provider: StockPriceProvider = CompositeStockPriceProvider(
        listOf(
            YahooStockPriceProvider(),
            StooqStockPriceProvider(),
        ),
    ),
    private val searchProvider: StockSearchProvider = CompositeStockSearchProvider(),
) : ViewModel() {

    private val _state = MutableStateFlow(BorsaUiState())
    val state: StateFlow<BorsaUiState> = _state

    /**
     * Kept so that each new keystroke or interval change can cancel the previous job before
     * starting another.
     */
    private var searchJob: Job? = null
    private var autoRefreshJob: Job? = null

    init {
        // Fetches once at construction, using whatever symbols the initial BorsaUiState holds.
        refreshPrices()
    }

    fun addSymbol(symbol: String) {
        // For example, " asels.is " becomes "ASELS.IS". Input left empty after filtering is
        // ignored.
        val normalized = normalizeSymbol(symbol)
        if (normalized.isEmpty()) return
        _state.update { state ->
            if (state.symbols.any { it.symbol.equals(normalized, ignoreCase = true) }) {
                state
            } else {
                state.copy(symbols = state.symbols + StockSymbolSetting(normalized))
            }
        }
        refreshPrices()
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        // Cancelling here is what makes the 400 ms delay a debounce: typing again before it
        // elapses drops the earlier search.
        searchJob?.cancel()
        // Queries shorter than two characters after trimming clear the results and stop any
        // spinner.
        if (query.trim().length < 2) {
            _state.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            delay(400)
            _state.update { it.copy(isSearching = true) }
            val results = withContext(Dispatchers.IO) {
                // A failing search shows as an empty list rather than an error.
                runCatching { searchProvider.search(query.trim()) }.getOrDefault(emptyList())
            }
            // Yalnızca hala aynı sorgu varsa sonuçları uygula
            _state.update { current ->
                if (current.searchQuery.trim() == query.trim()) {
                    current.copy(searchResults = results, isSearching = false)
                } else current
            }
        }
    }

    /** Dropdown'dan bir sonuç seçildiğinde listeye ekler ve arama alanını temizler. */
    fun selectSearchResult(result: StockSearchResult) {
        addSymbol(result.symbol)
        _state.update { it.copy(searchQuery = "", searchResults = emptyList(), isSearching = false) }
    }

    /**
     * Symbols are matched exactly here, with no normalization, so callers must pass the stored
     * uppercase form.
     */
    fun deleteSymbol(symbol: String) {
        _state.update {
            it.copy(
                symbols = it.symbols.filterNot { setting -> setting.symbol == symbol },
                stocks = it.stocks.filterNot { stock -> stock.symbol == symbol },
                failedSymbols = it.failedSymbols.filterNot { failed -> failed == symbol },
            )
        }
    }

    /**
     * Toggling only flips the flag; the quotes are not refetched until the next refresh.
     */
    fun toggleSymbol(symbol: String) {
        _state.update { state ->
            state.copy(
                symbols = state.symbols.map {
                    if (it.symbol == symbol) it.copy(enabled = !it.enabled) else it
                },
            )
        }
    }

    fun refreshPrices() {
        viewModelScope.launch {
            val activeSymbols = _state.value.symbols
                .filter { it.enabled }
                .map { it.symbol }

            // With no enabled symbol, the shown quotes, failures and errors are cleared and no
            // fetch is made.
            if (activeSymbols.isEmpty()) {
                _state.update {
                    it.copy(
                        stocks = emptyList(),
                        failedSymbols = emptyList(),
                        debugErrors = emptyMap(),
                        error = null,
                    )
                }
                return@launch
            }

            _state.update { it.copy(isLoading = true, error = null) }

            try {
                val result = withContext(Dispatchers.IO) { provider.fetch(activeSymbols) }
                val timeStamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

                if (result.failedSymbols.isNotEmpty()) {
                    val failedMessage = "Şu semboller alınamadı: ${result.failedSymbols.joinToString(", ")}"
                }

                _state.update {
                    it.copy(
                        stocks = result.stocks,
                        failedSymbols = result.failedSymbols,
                        debugErrors = result.debugErrors,
                        isLoading = false,
                        lastUpdated = timeStamp,
                        error = if (result.stocks.isEmpty()) "Borsa verileri alınamadı. Lütfen internet bağlantısını kontrol edin veya daha sonra tekrar deneyin." else null,
                    )
                }
            } catch (e: Exception) {
                println("[BorsaTakip] Borsa verisi yenilenirken genel hata oluştu: ${e.localizedMessage}")
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "Borsa verileri alınamadı. Lütfen internet bağlantısını kontrol edin veya daha sonra tekrar deneyin.",
                    )
                }
            }
        }
    }

    /**
     * Borsa ekranı (en fazla 5 hisse). Cihaz plugin ayarlarını yazar ve
     * ekran aktif değilse etkinleştirir.
     */
    fun sendToEsp() {
        viewModelScope.launch {
            _state.update { it.copy(isSending = true, error = null, sendSuccess = false) }
            try {
                // At most the first five fetched stocks are sent. If saving the settings throws,
                // the catch below shows the message.
                val settings = buildSettings(_state.value.stocks.take(5), _state.value.lastUpdated)
                withContext(Dispatchers.IO) {
                    repository.savePluginSettings("borsa", settings)
                    // A failed lookup counts as inactive, so activation is then tried anyway; an
                    // activation failure is ignored.
                    val isAlreadyActive = runCatching {
                        repository.getScreenPlugins().plugins.any { it.id == "borsa" && it.isActive }
                    }.getOrDefault(false)
                    if (!isAlreadyActive) {
                        runCatching { repository.activateScreenPlugin("borsa") }
                    }
                }
                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // The success flag stays visible for 1.5 seconds before it is reset.
                delay(1_500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSending = false, error = "ESP32'ye gönderilemedi: ${e.message}")
                }
            }
        }
    }

    /** Otomatik yenileme + ESP32 gönderim aralığı (dakika, 0 = kapalı). */
    fun setRefreshInterval(minutes: Int) {
        _state.update { it.copy(refreshIntervalMinutes = minutes) }
        autoRefreshJob?.cancel()
        // Zero or a negative value only cancels the loop.
        if (minutes <= 0) return
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                // Int minutes times a Long gives a Long delay, so 5 minutes waits 300000 ms. The
                // first refresh comes after one full interval, not immediately.
                delay(minutes * 60_000L)
                refreshAndSend()
            }
        }
    }

    /** Hisseleri sırayla döndürme ayarını kaydeder; hisse varsa ESP32'ye gönderir. */
    fun setAutoCycle(enabled: Boolean) {
        // The flag is stored before sending because buildSettings reads it from the state.
        _state.update { it.copy(autoCycle = enabled) }
        if (_state.value.stocks.isNotEmpty()) sendToEsp()
    }

    /** Döngüdeki her hissenin ekranda kalma süresi (5-300 sn). */
    fun setCycleSeconds(seconds: Int) {
        // Out-of-range values are clamped, so 2 becomes 5 and 600 becomes 300.
        _state.update { it.copy(cycleSeconds = seconds.coerceIn(5, 300)) }
        if (_state.value.stocks.isNotEmpty()) sendToEsp()
    }

    /** Hisseleri çeker ve güncel sonuçla ESP32'yi günceller. */
    private suspend fun refreshAndSend() {
        val activeSymbols = _state.value.symbols.filter { it.enabled }.map { it.symbol }
        if (activeSymbols.isEmpty()) return

        _state.update { it.copy(isLoading = true, error = null) }
        val result = withContext(Dispatchers.IO) {
            runCatching { provider.fetch(activeSymbols) }.getOrNull()
        } ?: run {
            _state.update { it.copy(isLoading = false) }
            return
        }
        val timeStamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        _state.update {
            it.copy(
                stocks = result.stocks,
                failedSymbols = result.failedSymbols,
                debugErrors = result.debugErrors,
                isLoading = false,
                lastUpdated = timeStamp,
                error = if (result.stocks.isEmpty()) "Borsa verileri alınamadı. Lütfen internet bağlantısını kontrol edin veya daha sonra tekrar deneyin." else null,
            )
        }

        // The device keeps its last settings when nothing was fetched.
        if (result.stocks.isEmpty()) return

        val settings = buildSettings(result.stocks.take(5), timeStamp)
        withContext(Dispatchers.IO) {
            runCatching {
                repository.savePluginSettings("borsa", settings)
                val isAlreadyActive = runCatching {
                    repository.getScreenPlugins().plugins.any { it.id == "borsa" && it.isActive }
                }.getOrDefault(false)
                if (!isAlreadyActive) {
                    runCatching { repository.activateScreenPlugin("borsa") }
                }
            }
        }
    }

    /** ESP32 plugin ayarları (stock_N_* anahtarları).
     *  borsa_auto_cycle: döngü açık/kapalı (1/0).
     *  borsa_cycle_secs: döngüdeki her hissede kalma süresi (saniye). */
    private fun buildSettings(stocks: List<StockItem>, lastUpdated: String): Map<String, String> =
        buildMap {
            // Keys are indexed from zero, so with three stocks the keys run from stock_0_* to
            // stock_2_*, and stock_count is "3".
            put("stock_count", stocks.size.toString())
            stocks.forEachIndexed { i, stock ->
                put("stock_${i}_symbol", stock.symbol)
                put("stock_${i}_name", stock.displayName)
                put("stock_${i}_price", stock.price.toInvariant(4))
                put("stock_${i}_currency", stock.currency)
                put("stock_${i}_change", stock.change.toInvariant(4))
                put("stock_${i}_change_pct", stock.changePercent.toInvariant(2))
                put("stock_${i}_direction", stock.direction.toString())
                // Sparkline en fazla 24 noktaya örneklenir, virgülle ayrılır; 2 noktadan azsa anahtar yazılmaz.
                if (stock.sparkline.size >= 2) {
                    val pts = stock.sparkline
                    val maxPts = 24
                    // Longer series are downsampled by spreading indices evenly over the whole
                    // range. With 48 points, index j maps to 47*j/23, giving 0, 2, 4 … 47, so the
                    // first and last points are always kept.
                    val capped = if (pts.size > maxPts) {
                        (0 until maxPts).map { j ->
                            pts[(pts.size - 1) * j / (maxPts - 1)]
                        }
                    } else pts
                    put("stock_${i}_spark", capped.joinToString(",") { it.toInvariant(2) })
                }
            }
            put("last_updated_at", lastUpdated)
            // These two values come from the current state, not from the arguments.
            put("borsa_auto_cycle", if (_state.value.autoCycle) "1" else "0")
            put("borsa_cycle_secs", _state.value.cycleSeconds.toString())
        }

    private fun normalizeSymbol(raw: String): String {
        val stripped = raw.trim()
            .uppercase(Locale.US)
            .filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }
        return stripped
    }
}
