/*
 * Holds the news screen's state in one StateFlow, seeded from AppPreferences, and refreshes it
 * from per-category RSS feeds or the GNews top-headlines endpoint depending on secilenKaynak.
 * fetchHaberler is the single refresh path: init, the periodic loop in restartAutoUpdate, category
 * toggles and several setters all go through it, and after a successful fetch it calls sendToEsp
 * when auto-send is on. sendToEsp checks that the plugin is active through the repository,
 * flattens the current list into indexed string keys and saves them as plugin settings. Frequency,
 * categories, count, transition time and auto-send are written to prefs; the source choice and the
 * GNews key and category live only in state.
 */
package com.solletro.android.features.plugins

import android.content.Context
import android.util.Xml
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.settings.AppPreferences
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.domain.repository.DeviceRepository
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The Context serves both AppPreferences and DataUpdateWorker scheduling; state fields not set
 * below start from HaberlerUiState defaults.
 */
class HaberlerViewModel(
    private val repository: DeviceRepository,
    private val context: Context
) : ViewModel() {

    private val prefs = AppPreferences(context)

    private val _state = MutableStateFlow(
        HaberlerUiState(
            guncellemeFrekansi = prefs.getHaberlerFrequency(),
            secilenKategoriler = prefs.getHaberlerCategories(),
            autoSendEnabled = prefs.isHaberlerAutoSendEnabled(),
            haberSayisi = prefs.getHaberlerCount(),
            gecisSuresi = prefs.getHaberlerGecisSuresi()
        )
    )
    val state: StateFlow<HaberlerUiState> = _state

    /**
     * restartAutoUpdate cancels this before launching a new loop, so a frequency change replaces
     * the previous loop instead of adding another.
     */
    private var autoUpdateJob: Job? = null

    init {
        // MANUAL skips scheduling here, whereas setGuncellemeFrekansi passes every frequency,
        // MANUAL included, to schedule.
        if (_state.value.guncellemeFrekansi != UpdateFrequency.MANUAL) {
            DataUpdateWorker.schedule(context, "haberler", _state.value.guncellemeFrekansi)
        }
        // The first fetch runs whatever the frequency; the loop started next waits one full
        // interval before its first refresh.
        fetchHaberler()
        restartAutoUpdate()
    }

    fun fetchHaberler() {
        viewModelScope.launch {
            // error is cleared at the start so a stale message from the previous attempt
            // disappears while the new request runs.
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                // The source is read once per launch; a later setKaynak starts its own fetch
                // rather than redirecting this one.
                val haberler = when (_state.value.secilenKaynak) {
                    HaberSource.RSS -> fetchFromKategoriler()
                    HaberSource.GNEWS -> fetchFromGNews()
                }
                // Hour and minute only, such as "14:05"; sendToEsp later sends takeLast(5) of this
                // value.
                val saat = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                _state.update { it.copy(haberler = haberler, isLoading = false, sonGuncelleme = saat) }
                if (_state.value.autoSendEnabled) sendToEsp()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Haberler yüklenemedi: ${e.message}", isLoading = false) }
            }
        }
    }

    /**
     * Runs on the IO dispatcher because parseRssFeed does blocking network reads. Each category
     * adds at most haberSayisi items, so three categories with haberSayisi 5 can yield up to 15
     * items, grouped in the set's iteration order.
     */
    private suspend fun fetchFromKategoriler(): List<Haber> = withContext(Dispatchers.IO) {
        val kategoriler = _state.value.secilenKategoriler
        val haberSayisi = _state.value.haberSayisi
        val tumHaberler = mutableListOf<Haber>()

        for (kategori in kategoriler) {
            // Categories without an entry in KATEGORI_RSS are skipped without any error.
            val kaynaklar = KATEGORI_RSS[kategori] ?: continue
            // Use the first source of the category that returns any items
            var basarili = false
            // An exception and an empty result both fall through to the next source; if every
            // source fails, the category adds nothing and no error reaches the UI.
            for ((_, rssUrl) in kaynaklar) {
                if (basarili) break
                try {
                    val items = parseRssFeed(rssUrl, haberSayisi, kategori)
                    if (items.isNotEmpty()) {
                        tumHaberler.addAll(items)
                        basarili = true
                    }
                } catch (_: Exception) {
                    // Try next source
                }
            }
        }
        tumHaberler
    }

    /**
     * Handles both RSS names (item, description, pubDate) and Atom names (entry, summary or
     * content, published or updated, link href) in a single pull-parser pass.
     */
    private fun parseRssFeed(rssUrl: String, maxItems: Int, kategori: HaberKategori): List<Haber> {
        val url = URL(rssUrl)
        val conn = url.openConnection()
        // Each blocking step gives up after 10 s, after which the caller moves on to the
        // category's next source.
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "PUCKS/1.0")
        val stream = conn.getInputStream()
        try {

        val parser = Xml.newPullParser()
        // A null encoding lets the parser detect the charset from the XML declaration.
        parser.setInput(stream, null)

        val haberler = mutableListOf<Haber>()
        var currentTitle = ""
        var currentDesc = ""
        var currentDate = ""
        var currentLink = ""
        var inItem = false
        var currentTag = ""
        var channelTitle = ""
        var inChannel = false

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // The last start tag tells the following TEXT event which field it fills;
                    // END_TAG clears it so text after a closing tag is not assigned to that field.
                    currentTag = parser.name ?: ""
                    if (currentTag == "item" || currentTag == "entry") {
                        inItem = true
                        // Fields reset at each item start so values from the previous item never
                        // leak into one that lacks them.
                        currentTitle = ""; currentDesc = ""; currentDate = ""; currentLink = ""
                    }
                    if (currentTag == "channel") inChannel = true
                    // Atom links carry the URL in href; the isEmpty check keeps the first link of
                    // the entry and ignores later ones.
                    if (currentTag == "link" && inItem && currentLink.isEmpty()) {
                        currentLink = parser.getAttributeValue(null, "href") ?: ""
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim() ?: ""
                    // Whitespace-only text between tags is skipped; the continue bypasses the
                    // next() call at the bottom, so next is called here instead.
                    if (text.isEmpty()) { eventType = parser.next(); continue }
                    if (inItem) {
                        // Descriptions lose any markup and are cut to 200 characters; dates go
                        // through tarihKisalt.
                        when (currentTag) {
                            "title" -> currentTitle = text
                            "description", "summary", "content" -> currentDesc = text.replace(Regex("<[^>]+>"), "").take(200)
                            "pubDate", "published", "updated" -> currentDate = tarihKisalt(text)
                            "link" -> if (currentLink.isEmpty()) currentLink = text
                        }
                    } else if (inChannel && currentTag == "title") {
                        // The channel title becomes the source of every later item; Atom feeds
                        // have no channel element, so their items keep an empty source.
                        channelTitle = text
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = parser.name ?: ""
                    if (tag == "item" || tag == "entry") {
                        // Items without a title are dropped and do not count toward maxItems.
                        if (currentTitle.isNotEmpty()) {
                            haberler.add(Haber(currentTitle, currentDesc, channelTitle, currentDate, currentLink, kategori))
                        }
                        inItem = false
                        // The rest of the feed is never read once the limit is hit; the check
                        // follows the add, so a maxItems of 0 still keeps one titled item.
                        if (haberler.size >= maxItems) break
                    }
                    if (tag == "channel") inChannel = false
                    currentTag = ""
                }
            }
            eventType = parser.next()
        }
        return haberler
        } finally {
            // In finally so a break, a return or a parse exception all close the stream.
            stream.close()
        }
    }

    /**
     * An RFC 822 pubDate becomes yyyy-MM-dd; Atom ISO timestamps fail this parse and fall back to
     * their first ten characters, which are already the yyyy-MM-dd part.
     */
    private fun tarihKisalt(text: String): String =
        try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text)!!)
        } catch (_: Exception) {
            text.take(10)
        }

    // --- GNews API ---
    private fun mapGNewsCategory(category: String): HaberKategori {
        return when (category.lowercase(Locale.ROOT)) {
            "technology", "health", "science" -> HaberKategori.TEKNOLOJI
            "business" -> HaberKategori.EKONOMI
            "nation" -> HaberKategori.DUNYA
            "sports" -> HaberKategori.SPOR
            "world" -> HaberKategori.DUNYA
            else -> HaberKategori.GUNDEM
        }
    }

    private suspend fun fetchFromGNews(): List<Haber> = withContext(Dispatchers.IO) {
        val apiKey = _state.value.gnewsApiKey
        val kategori = _state.value.gnewsKategori
        val maxHaber = _state.value.haberSayisi

        // A blank key fails before any request; fetchHaberler's catch turns the message into the
        // UI error.
        if (apiKey.isBlank()) throw Exception("GNews API anahtarı gerekli")

        // Category and count are inserted without encoding, so they must already be URL-safe
        // tokens.
        val apiUrl = "https://gnews.io/api/v4/top-headlines?lang=tr&country=tr&category=$kategori&max=$maxHaber&apikey=$apiKey"
        val url = URL(apiUrl)
        val gConn = url.openConnection()
        gConn.connectTimeout = 10000
        gConn.readTimeout = 10000
        val response = gConn.getInputStream().bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        // getJSONArray throws when articles is missing, so an error body surfaces as a fetch error
        // rather than an empty list.
        val articles = json.getJSONArray("articles")

        (0 until articles.length()).map { i ->
            val article = articles.getJSONObject(i)
            // A missing source object makes the whole fetch fail, while the other fields use
            // optString and become empty strings when absent.
            val source = article.getJSONObject("source")
            // Every article gets the category mapped from the requested GNews category, and
            // publishedAt keeps its first ten characters.
            Haber(
                title = article.optString("title"),
                description = article.optString("description"),
                source = source.optString("name"),
                publishedAt = article.optString("publishedAt").take(10),
                url = article.optString("url"),
                kategori = mapGNewsCategory(kategori)
            )
        }
    }

    fun toggleKategori(kategori: HaberKategori) {
        _state.update { state ->
            val current = state.secilenKategoriler.toMutableSet()
            if (kategori in current) {
                // The last selected category cannot be removed, so toggling never empties the
                // selection.
                if (current.size > 1) current.remove(kategori)
            } else {
                current.add(kategori)
            }
            prefs.setHaberlerCategories(current)
            state.copy(secilenKategoriler = current)
        }
        // Refetches even when nothing changed, as when the only selected category is tapped.
        fetchHaberler()
    }

    fun setKaynak(kaynak: HaberSource) {
        // Not persisted; a new ViewModel starts from HaberlerUiState's default source.
        _state.update { it.copy(secilenKaynak = kaynak) }
        fetchHaberler()
    }

    /**
     * No refetch; the next fetch reads the new key.
     */
    fun setGnewsKey(key: String) { _state.update { it.copy(gnewsApiKey = key) } }
    fun setGnewsKategori(k: String) { _state.update { it.copy(gnewsKategori = k) }; fetchHaberler() }

    fun setHaberSayisi(n: Int) {
        // No clamping or refetch; the next fetch uses the value as the per-category RSS limit and
        // as the GNews max.
        prefs.setHaberlerCount(n)
        _state.update { it.copy(haberSayisi = n) }
    }

    fun setGecisSuresi(n: Int) {
        // For example 1 becomes 3 and 45 becomes 30.
        val clamped = n.coerceIn(3, 30)
        prefs.setHaberlerGecisSuresi(clamped)
        _state.update { it.copy(gecisSuresi = clamped) }
        // ESP32'ye yeni geçiş süresini hemen uygula
        if (_state.value.autoSendEnabled && _state.value.haberler.isNotEmpty()) {
            sendToEsp()
        }
    }

    fun onIntent(intent: HaberlerIntent) {
        // toInt truncates toward zero, so 4.9 seconds becomes 4 before clamping.
        when (intent) {
            is HaberlerIntent.HaberSayisiChanged -> setHaberSayisi(intent.value.toInt())
            is HaberlerIntent.RefreshIntervalChanged -> setGuncellemeFrekansi(intent.frequency)
            is HaberlerIntent.GecisSuresiChanged -> setGecisSuresi(intent.seconds.toInt())
            is HaberlerIntent.GnewsApiKeyChanged -> setGnewsKey(intent.key)
            is HaberlerIntent.GnewsKategoriChanged -> setGnewsKategori(intent.kategori)
            is HaberlerIntent.ToggleKategori -> toggleKategori(intent.kategori)
        }
    }

    /**
     * These three change only view state and are not persisted.
     */
    fun toggleSettings() { _state.update { it.copy(showSettings = !it.showSettings) } }
    fun toggleNews() { _state.update { it.copy(showNews = !it.showNews) } }
    fun setSearchQuery(query: String) { _state.update { it.copy(searchQuery = query) } }

    fun toggleAutoSend() {
        val newVal = !_state.value.autoSendEnabled
        prefs.setHaberlerAutoSendEnabled(newVal)
        _state.update { it.copy(autoSendEnabled = newVal) }
        // Turning auto-send on pushes the current list at once instead of waiting for the next
        // fetch.
        if (newVal && _state.value.haberler.isNotEmpty()) sendToEsp()
    }

    fun setGuncellemeFrekansi(freq: UpdateFrequency) {
        prefs.setHaberlerFrequency(freq)
        _state.update { it.copy(guncellemeFrekansi = freq) }
        restartAutoUpdate()
        DataUpdateWorker.schedule(context, "haberler", freq)
        // Switching to MANUAL does not refetch; any other frequency refreshes now, and the loop
        // takes over after one interval.
        if (freq != UpdateFrequency.MANUAL) fetchHaberler()
    }

    private fun restartAutoUpdate() {
        autoUpdateJob?.cancel()
        val ms = _state.value.guncellemeFrekansi.intervalMs
        // The old loop is already cancelled, so a non-positive interval stops periodic refreshes
        // altogether.
        if (ms <= 0) return
        // Lives in viewModelScope and ends when the ViewModel is cleared; each tick launches a
        // separate fetch without waiting for the previous one.
        autoUpdateJob = viewModelScope.launch {
            while (true) {
                delay(ms)
                // Recorded before the fetch starts, so it marks the tick rather than its
                // completion.
                _state.update { it.copy(lastAutoUpdateTime = System.currentTimeMillis()) }
                fetchHaberler()
            }
        }
    }

    /**
     * Tags are removed before entities are decoded, so "&lt;b&gt;" ends up as the literal text
     * "<b>".
     */
    private fun optimizeForEsp(text: String): String {
        // &amp; is decoded first, so "&amp;lt;" becomes "&lt;" and then "<".
        return text
            .replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim()
    }

    fun sendToEsp(pluginId: String = "haberler") {
        viewModelScope.launch {
            try {
                // An earlier success flag is cleared so it does not show during this send.
                _state.update { it.copy(isSending = true, sendSuccess = false) }

                val pluginResult = repository.getScreenPlugins()

                // The plugin must exist and be active; otherwise the method stops with a
                // user-facing error and saves nothing.
                val isInstalled = pluginResult.plugins.any { it.id == pluginId && it.isActive }
                if (!isInstalled) {
                    _state.update {
                        it.copy(
                            isSending = false,
                            error = "Plugin henüz kurulmamış. Pluginler ekranından önce \"Haberler\" pluginini kurun."
                        )
                    }
                    return@launch
                }

                val settingsMap = mutableMapOf<String, String>()
                val haberler = _state.value.haberler
                // Each item yields three indexed keys, so 2 items give haber_0_baslik through
                // haber_1_kategori, nine entries with the three keys below; descriptions are not
                // sent.
                haberler.forEachIndexed { index, haber ->
                    settingsMap["haber_${index}_baslik"] = optimizeForEsp(haber.title).take(120)
                    settingsMap["haber_${index}_kaynak"] = optimizeForEsp(haber.source).take(20)
                    // Kotlin's lowercase() ignores the device locale, so TEKNOLOJI becomes
                    // teknoloji on any device.
                    settingsMap["haber_${index}_kategori"] = haber.kategori.name.lowercase()
                }
                settingsMap["haber_count"] = haberler.size.toString()
                settingsMap["gecis_suresi"] = _state.value.gecisSuresi.toString()
                settingsMap["last_updated_at"] = _state.value.sonGuncelleme.takeLast(5)

                // One call saves the items, count and transition time together.
                repository.savePluginSettings(pluginId, settingsMap)
                _state.update { it.copy(isSending = false, sendSuccess = true) }
                // `sendSuccess` stays true for 1.5 s, then it is cleared.
                delay(1500)
                _state.update { it.copy(sendSuccess = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSending = false, error = "ESP32'ye gönderilemedi: ${e.message}")
                }
            }
        }
    }
}
