/*
 * Searches GIPHY and KLIPY over HTTP, turns their JSON into GifCatalogItem values, and saves a
 * chosen GIF under the app cache directory. searchAllPage runs searchPage for each source, keeps
 * the sources that succeed and interleaves their items. searchPage and refreshItem fetch through
 * getJson, which wraps getBytes, and map each entry with giphyItem or klipyItem.
 * downloadGifToCache also uses getBytes and names the file by provider and id, so a file already
 * saved is reused. Network and file work runs on Dispatchers.IO, and the object holds only
 * constants.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val FRIEND_GIF_MAX_BYTES = 1_450_000
const val GIF_DIRECT_UPLOAD_LIMIT_BYTES = 1_700_000L

/**
 * Açık lisanslı GIF kataloğu: GIPHY Search API ve KLIPY GIF API üzerinden arama, sayfalama ve
 * seçilen GIF'in önbelleğe indirilmesi.
 */
object GifCatalogRepository {

    private const val GIPHY_API = "https://api.giphy.com/v1/gifs"
    private const val KLIPY_API = "https://api.klipy.com/api/v1"
    // Ürünün kendi API anahtarları bu kaynaklarda yok; istekler anahtarı yine de parametre olarak taşır.
    private const val GIPHY_API_KEY = ""
    private const val KLIPY_APP_KEY = ""

    /** Her kaynaktan [pageSize] kadar sonuç alır ve sırayla karıştırır. */
    suspend fun searchAllPage(query: String, pageSize: Int, offset: Int): GifSearchPage {
        // Coroutine cancellation is rethrown, not recorded as a failure, so cancelling the caller
        // stops the whole search instead of looking like a source failure.
        val pages = GifCatalogSource.entries.map { source ->
            runCatching { searchPage(source, query, pageSize, offset) }
                .onFailure { if (it is CancellationException) throw it }
        }
        // Every source failing is an error; one failing source only drops its results.
        if (pages.all { it.isFailure }) throw pages.first().exceptionOrNull()!!
        val ok = pages.mapNotNull { it.getOrNull() }
        val merged = mutableListOf<GifCatalogItem>()
        // Round-robin merge by index: GIPHY [g0, g1, g2] and KLIPY [k0] give g0, k0, g1, g2. If no
        // source succeeded, the range is empty.
        for (i in 0 until (ok.maxOfOrNull { it.items.size } ?: 0)) {
            ok.forEach { page -> page.items.getOrNull(i)?.let { merged.add(it) } }
        }
        val hasMore = ok.any { it.hasMore }
        // The next offset always advances by pageSize, even if a source returned fewer items. For
        // example, offset 0 with pageSize 20 gives 20. It stays non-null while any source reports
        // more.
        return GifSearchPage(merged, if (hasMore) offset + pageSize else null, hasMore)
    }

    suspend fun searchPage(source: GifCatalogSource, query: String, pageSize: Int, offset: Int): GifSearchPage =
        withContext(Dispatchers.IO) {
            // The query is form-encoded, so spaces become plus signs and reserved characters are
            // escaped before they go into the URL.
            val q = URLEncoder.encode(query, "UTF-8")
            when (source) {
                GifCatalogSource.GIPHY -> {
                    val json = getJson("$GIPHY_API/search?api_key=$GIPHY_API_KEY&q=$q&limit=$pageSize&offset=$offset&rating=g")
                    val data = json.getJSONArray("data")
                    val items = (0 until data.length()).map { giphyItem(data.getJSONObject(it)) }
                    val pagination = json.optJSONObject("pagination")
                    val total = pagination?.optInt("total_count", 0) ?: 0
                    // With offset 40, 20 items and total_count 55, 60 < 55 is false, so this is
                    // the last page. A missing pagination block counts as total 0, which means no
                    // more pages.
                    val hasMore = offset + items.size < total
                    GifSearchPage(items, if (hasMore) offset + items.size else null, hasMore)
                }
                GifCatalogSource.KLIPY -> {
                    // KLIPY pages are 1-based: offset 20 with 20 per page is page 2.
                    val page = offset / pageSize + 1
                    val json = getJson("$KLIPY_API/$KLIPY_APP_KEY/gifs/search?q=$q&page=$page&per_page=$pageSize")
                    val body = json.getJSONObject("data")
                    val data = body.getJSONArray("data")
                    val items = (0 until data.length()).map { klipyItem(data.getJSONObject(it)) }
                    // A missing has_next counts as the end of the results.
                    val hasMore = body.optBoolean("has_next", false)
                    GifSearchPage(items, if (hasMore) offset + pageSize else null, hasMore)
                }
            }
        }

    /** Tek bir öğeyi kaynağından yeniden okur (adresler ya da boyut değişmiş olabilir). */
    suspend fun refreshItem(item: GifCatalogItem): GifCatalogItem = withContext(Dispatchers.IO) {
        val id = URLEncoder.encode(item.id, "UTF-8")
        // Any provider label without "KLIPY" is fetched from GIPHY.
        if (item.provider.contains("KLIPY", ignoreCase = true)) {
            val data = getJson("$KLIPY_API/$KLIPY_APP_KEY/gifs/items?ids=$id").getJSONObject("data").getJSONArray("data")
            // An empty ids lookup means the item is gone, which is reported as an error and not as
            // an empty item.
            if (data.length() == 0) throw Exception("GIF artık katalogda yok.")
            klipyItem(data.getJSONObject(0))
        } else {
            giphyItem(getJson("$GIPHY_API/$id?api_key=$GIPHY_API_KEY").getJSONObject("data"))
        }
    }

    /** GIF'i cache/gif_catalog altına indirir; aynı öğe tekrar seçilirse ağa çıkmaz. */
    suspend fun downloadGifToCache(context: Context, item: GifCatalogItem): DownloadedCatalogGif =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "gif_catalog").apply { mkdirs() }
            // Characters other than ASCII letters, digits, underscore and hyphen become
            // underscores, so "a/b.c" becomes "a_b_c" and the id can't leave the directory.
            val safeId = item.id.replace(Regex("[^A-Za-z0-9_-]"), "_")
            val out = File(dir, "${item.provider.lowercase()}_$safeId.gif")
            // A file that exists but is empty is downloaded again, not reused.
            if (!out.exists() || out.length() <= 0L) {
                val bytes = getBytes(item.gifUrl)
                // Only files that start with a GIF signature are kept.
                if (bytes.size < 6 || String(bytes, 0, 3, Charsets.US_ASCII) != "GIF") {
                    throw Exception("Katalog GIF indirilemedi (GIF değil).")
                }
                out.writeBytes(bytes)
            }
            // The size is read from the file on disk, not from the catalog's sizeBytes.
            DownloadedCatalogGif(Uri.fromFile(out), out.length())
        }

    /**
     * id, images.original and its url are required, and getJSONObject or getString throws if any
     * is missing. The preview falls back to the original url when fixed_width is absent or blank.
     * GIPHY sends sizes as strings, so a non-numeric size becomes null.
     */
    private fun giphyItem(o: JSONObject): GifCatalogItem {
        val images = o.getJSONObject("images")
        val original = images.getJSONObject("original")
        val preview = images.optJSONObject("fixed_width")
        return GifCatalogItem(
            id = o.getString("id"),
            title = o.optString("title").ifBlank { "GIPHY GIF" },
            gifUrl = original.getString("url"),
            previewUrl = preview?.optString("url").orEmpty().ifBlank { original.getString("url") },
            pageUrl = o.optString("url"),
            provider = GifCatalogSource.GIPHY.label,
            license = "GIPHY Terms",
            author = o.optString("username").ifBlank { null },
            width = original.optString("width").toIntOrNull(),
            height = original.optString("height").toIntOrNull(),
            sizeBytes = original.optString("size").toLongOrNull()
        )
    }

    /**
     * Reading id through get().toString() accepts both numeric and string ids. hd.gif is required,
     * and sm is optional with the hd url as a fallback. has() keeps absent numbers null.
     */
    private fun klipyItem(o: JSONObject): GifCatalogItem {
        val file = o.getJSONObject("file")
        val hd = file.getJSONObject("hd").getJSONObject("gif")
        val sm = file.optJSONObject("sm")?.optJSONObject("gif")
        return GifCatalogItem(
            id = o.get("id").toString(),
            title = o.optString("title").ifBlank { "KLIPY GIF" },
            gifUrl = hd.getString("url"),
            previewUrl = sm?.optString("url").orEmpty().ifBlank { hd.getString("url") },
            pageUrl = o.optString("slug"),
            provider = GifCatalogSource.KLIPY.label,
            license = "KLIPY Terms",
            author = null,
            width = if (hd.has("width")) hd.optInt("width") else null,
            height = if (hd.has("height")) hd.optInt("height") else null,
            sizeBytes = if (hd.has("size")) hd.optLong("size") else null
        )
    }

    /**
     * The whole body is decoded as UTF-8 and must be a JSON object, or the JSONObject constructor
     * throws.
     */
    private fun getJson(url: String): JSONObject = JSONObject(String(getBytes(url), Charsets.UTF_8))

    private fun getBytes(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 8 s to connect and 15 s between reads.
            connectTimeout = 8000
            readTimeout = 15000
        }
        try {
            // Any status other than 200, including other 2xx codes, becomes an exception that
            // carries the code.
            if (conn.responseCode != 200) throw Exception("GIF kataloğu yanıt vermedi (HTTP ${conn.responseCode})")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // The connection is released both after a successful read and after the status check
            // throws.
            conn.disconnect()
        }
    }
}
