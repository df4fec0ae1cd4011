/*
 * Fetches currency and gold rates and RSS or Atom news headlines in the background, flattens them
 * into string maps and hands them to DeviceRepository.savePluginSettings under the "doviz" and
 * "haberler" plugins. The companion object turns a type string and UpdateFrequency into
 * WorkManager requests tagged with that type. doWork reads those tags to choose updateDoviz,
 * updateHaberler or both. Each type owns one unique periodic name and one unique one-shot name, so
 * requests for the same type replace each other rather than pile up.
 */
package com.solletro.android.worker

import android.content.Context
import android.util.Log
import android.util.Xml
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.solletro.android.features.plugins.Haber
import com.solletro.android.features.plugins.HaberKategori
import com.solletro.android.features.plugins.KATEGORI_RSS
import com.solletro.android.features.plugins.UpdateFrequency
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.domain.repository.DeviceRepository
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.xmlpull.v1.XmlPullParser

class DataUpdateWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * Resolved lazily through Koin on first use, which happens only after the network fetches
     * succeed.
     */
    private val repository: DeviceRepository by inject()
    private val prefs = AppPreferences(context)

    companion object {
        private const val TAG = "DataUpdateWorker"
        const val DOVIZ_WORK_NAME = "doviz_update_work"
        const val HABERLER_WORK_NAME = "haberler_update_work"
        private const val DOVIZ_SYNC_NOW_WORK_NAME = "doviz_update_work_now"
        private const val HABERLER_SYNC_NOW_WORK_NAME = "haberler_update_work_now"

        // Any type other than "doviz" is routed to the haberler work names, and the type string
        // itself becomes the tag that doWork checks.
        fun schedule(context: Context, type: String, frequency: UpdateFrequency) {
            val wm = WorkManager.getInstance(context)
            val periodicTag = if (type == "doviz") DOVIZ_WORK_NAME else HABERLER_WORK_NAME
            val syncNowTag = if (type == "doviz") DOVIZ_SYNC_NOW_WORK_NAME else HABERLER_SYNC_NOW_WORK_NAME

            // MANUAL cancels both the periodic and any pending one-shot request for the type, so
            // no automatic update remains queued.
            if (frequency == UpdateFrequency.MANUAL) {
                wm.cancelUniqueWork(periodicTag)
                wm.cancelUniqueWork(syncNowTag)
                Log.d(TAG, "Cancelled $periodicTag (Manual mode)")
                return
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Periodic schedule
            val request = PeriodicWorkRequestBuilder<DataUpdateWorker>(
                frequency.intervalMs,
                TimeUnit.MILLISECONDS
            )
                .setConstraints(constraints)
                .addTag(type)
                .build()

            // UPDATE keeps an already enqueued periodic request and applies the new interval and
            // constraints to it, rather than starting a second one.
            wm.enqueueUniquePeriodicWork(
                periodicTag,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )

            // Also enqueue an immediate one-shot so user gets fresh data right now
            val syncNow = OneTimeWorkRequestBuilder<DataUpdateWorker>()
                .setConstraints(constraints)
                .addTag(type)
                .build()
            // This one-shot shares its unique name with syncNow, so REPLACE drops any pending
            // request of either kind. It carries no "force" input, so haberler still obeys the
            // autoSend preference.
            wm.enqueueUniqueWork(syncNowTag, ExistingWorkPolicy.REPLACE, syncNow)

            Log.d(TAG, "Scheduled $periodicTag for every ${frequency.label}")
        }

        /**
         * Immediately trigger a data sync for a given type ("doviz" or "haberler").
         * The "force" input flag skips the haberler autoSend preference check.
         */
        fun syncNow(context: Context, type: String) {
            val wm = WorkManager.getInstance(context)
            val syncNowTag = if (type == "doviz") DOVIZ_SYNC_NOW_WORK_NAME else HABERLER_SYNC_NOW_WORK_NAME
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<DataUpdateWorker>()
                .setConstraints(constraints)
                .addTag(type)
                .setInputData(workDataOf("force" to true))
                .build()
            // Only the newest request for a type survives if syncNow is called repeatedly before
            // the network is available.
            wm.enqueueUniqueWork(syncNowTag, ExistingWorkPolicy.REPLACE, request)
            Log.d(TAG, "syncNow queued for $type")
        }
    }

    /**
     * An exception that escapes either update asks WorkManager to retry the whole run. That covers
     * a failed exchange-rate fetch or a failed save, while news fetch errors are swallowed per
     * source.
     */
    override suspend fun doWork(): Result {
        try {
            if (tags.contains("doviz")) {
                updateDoviz()
            }
            if (tags.contains("haberler")) {
                updateHaberler()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Work failed: ${e.message}")
            return Result.retry()
        }
        return Result.success()
    }

    private suspend fun updateDoviz(): Unit = withContext(Dispatchers.IO) {
        Log.d(TAG, "Updating Doviz...")
        val pairs = prefs.getEnabledDovizPairs()
        // With no enabled pairs nothing is fetched or saved, so the device keeps whatever it last
        // received.
        if (pairs.isEmpty()) return@withContext

        val erApiUrl = "https://open.er-api.com/v6/latest/USD"
        // Rates are quoted against USD, and a failure here propagates to doWork and triggers a
        // retry.
        val erObj = JSONObject(fetchUrlWithTimeout(erApiUrl))
        val rates = erObj.getJSONObject("rates")
        
        val truncApiUrl = "https://finans.truncgil.com/today.json"
        var goldJson: String? = null
        // The gold feed is optional: any failure leaves goldJson null, and only the gold pairs
        // lose their rate.
        try {
            goldJson = fetchUrlWithTimeout(truncApiUrl)
        } catch (e: Exception) {}
        val goldObj = goldJson?.let { JSONObject(it) }

        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val settings = mutableMapOf<String, String>()

        pairs.forEachIndexed { idx, pair ->
            var rate: Double = 0.0
            val from: String
            val to: String

            if (pair.startsWith("gold:")) {
                val key = pair.substringAfter(":")
                // Every gold key other than "gram-altin" is reported as "CEYR".
                from = if (key == "gram-altin") "GRAM" else "CEYR"
                to = "ALTIN"
                // Turns a value like "2.450,75" into "2450.75": thousands dots are dropped, then
                // the decimal comma becomes a dot. A missing key or an unparsable value gives 0.0;
                // a missing gold response sends no rate, so the device keeps its last one.
                val satis = goldObj?.optJSONObject(key)?.optString("Satış", "0")
                    ?.replace(".", "")?.replace(",", ".")?.replace("$", "")?.trim()
                rate = satis?.toDoubleOrNull() ?: 0.0
            } else {
                // A non-gold pair is expected as "FROM/TO"; a string without a slash throws on
                // parts[1] and fails the whole run.
                val parts = pair.split("/")
                from = parts[0]
                to = parts[1]
                // A currency missing from rates defaults to 1.0, i.e. it is treated as USD.
                val fromRate = rates.optDouble(from, 1.0)
                val toRate = rates.optDouble(to, 1.0)
                // Both rates are per USD, so the ratio gives units of "to" per unit of "from".
                // Example: from EUR 0.92 and to TRY 32.0 give 32.0 / 0.92 ≈ 34.7826, formatted
                // with four decimals.
                rate = if (fromRate != 0.0) toRate / fromRate else 0.0
            }

            settings["pair_${idx}_from"] = from
            settings["pair_${idx}_to"] = to
            if (!pair.startsWith("gold:") || goldObj != null) settings["pair_${idx}_rate"] = if (pair.startsWith("gold:")) String.format("%.2f", rate) else String.format("%.4f", rate)
            settings["pair_${idx}_direction"] = "same"
        }
        // The count includes gold pairs saved without a rate, so indices stay aligned with the
        // user's pair order.
        settings["pair_count"] = pairs.size.toString()
        settings["last_updated_at"] = now

        repository.savePluginSettings("doviz", settings)
        Log.d(TAG, "Doviz updated and pushed to ESP32")
    }

    private suspend fun updateHaberler(): Unit = withContext(Dispatchers.IO) {
        Log.d(TAG, "Updating Haberler...")

        // Haberler autoSend must be ON, unless this is a forced one-shot sync from the UI
        val forceSync = inputData.getBoolean("force", false)
        // A periodic or schedule-triggered run carries no "force" input and therefore stops here
        // when autoSend is off.
        if (!prefs.isHaberlerAutoSendEnabled() && !forceSync) return@withContext

        val categories = prefs.getHaberlerCategories()
        val perKategori = prefs.getHaberlerCount()

        val allHaberler = mutableListOf<Map<String, String>>()
        for (kategori in categories) {
            // Categories without an entry in KATEGORI_RSS are skipped silently.
            val sources = KATEGORI_RSS[kategori] ?: continue
            // Try sources in order, take the first that yields items
            for ((_, rssUrl) in sources) {
                try {
                    // A source that throws or returns no titled items moves on to the next source
                    // for the same category.
                    val haberItems = parseRssFeedForWorker(rssUrl, perKategori, kategori)
                    if (haberItems.isNotEmpty()) {
                        // Titles are capped at 120 characters and sources at 20 after entity
                        // cleanup, keeping each value short for the device.
                        allHaberler.addAll(haberItems.map { h ->
                            mapOf(
                                "baslik" to optimizeForEsp(h.title).take(120),
                                "kaynak" to optimizeForEsp(h.source).take(20),
                                "kategori" to h.kategori.name.lowercase()
                            )
                        })
                        break // one source per category is enough
                    }
                } catch (_: Exception) { continue }
            }
        }

        // Never overwrite the device's news with an empty list
        if (allHaberler.isEmpty()) return@withContext

        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val settings = mutableMapOf<String, String>()
        // Items are flattened by index. Example: two headlines yield haber_0_baslik,
        // haber_0_kaynak, haber_0_kategori, the same three for index 1, and haber_count "2".
        allHaberler.forEachIndexed { i, h ->
            settings["haber_${i}_baslik"] = h["baslik"] ?: ""
            settings["haber_${i}_kaynak"] = h["kaynak"] ?: ""
            settings["haber_${i}_kategori"] = h["kategori"] ?: ""
        }
        settings["haber_count"] = allHaberler.size.toString()
        settings["gecis_suresi"] = prefs.getHaberlerGecisSuresi().toString()
        settings["last_updated_at"] = now.takeLast(5)

        repository.savePluginSettings("haberler", settings)
        Log.d(TAG, "Haberler updated and pushed to ESP32 (${allHaberler.size} news)")
    }

    /**
     * Reads at most maxItems titled items from one RSS or Atom feed, with the same 10-second
     * timeouts and User-Agent as fetchUrlWithTimeout. The finally block closes the stream on both
     * return and parse failure.
     */
    private fun parseRssFeedForWorker(rssUrl: String, maxItems: Int, kategori: HaberKategori): List<Haber> {
        val url = URL(rssUrl)
        val conn = url.openConnection()
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "PUCKS/1.0")
        val stream = conn.getInputStream()
        try {
        val parser = Xml.newPullParser()
        parser.setInput(stream, null)
        
        var haberler = mutableListOf<Haber>()
        var feedTitle = ""
        // Channel title text becomes the source name; Atom feeds have no channel element, so their
        // items get an empty source.
        var inChannel = false
        var inItem = false
        var currentTag = ""
        var title = ""
        var desc = ""
        var date = ""
        var link = ""
        
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name ?: ""
                    when (tag) {
                        "channel" -> inChannel = true
                        "item", "entry" -> { inItem = true; title = ""; desc = ""; date = ""; link = "" }
                        "link" -> if (inItem && link.isEmpty()) link = parser.getAttributeValue(null, "href") ?: ""
                    }
                    // currentTag decides where the next text goes, and END_TAG clears it so text
                    // after a nested closing tag is not attributed to the enclosing element.
                    currentTag = tag
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim() ?: ""
                    if (text.isNotEmpty()) {
                        if (inItem) {
                            when (currentTag) {
                                "title" -> title = text
                                "description", "summary", "content" -> desc = text.replace(Regex("<[^>]+>"), "").take(200)
                                "pubDate", "published", "updated" -> date = text.take(10)
                                "link" -> if (link.isEmpty()) link = text
                            }
                        } else if (inChannel && currentTag == "title") {
                            feedTitle = text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = parser.name ?: ""
                    if (tag == "item" || tag == "entry") {
                        // Items without a title are dropped but still end the item, so they do not
                        // count toward maxItems.
                        if (title.isNotEmpty()) {
                            haberler.add(Haber(title, desc, feedTitle, date, link, kategori))
                        }
                        inItem = false
                        // This break leaves the while loop, so the rest of the feed is never read
                        // once enough items are collected.
                        if (haberler.size >= maxItems) break
                    } else if (tag == "channel") inChannel = false
                    currentTag = ""
                }
            }
            event = parser.next()
        }
        return haberler
        } finally {
            stream.close()
        }
    }

    /**
     * Removes markup and decodes five common HTML entities so titles display as plain text.
     */
    private fun optimizeForEsp(text: String): String {
        return text.replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim()
    }

    private fun fetchUrlWithTimeout(urlString: String): String {
        val url = URL(urlString)
        val conn = url.openConnection()
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "PUCKS/1.0")
        // Reads the entire response into memory, and use closes the reader whether reading
        // succeeds or throws.
        return conn.getInputStream().bufferedReader().use { it.readText() }
    }
}
