/*
 * Keeps two lists of GIF catalog items, favorites and recent uploads, as JSON array strings in one
 * private SharedPreferences file. Each public call reads a whole list through readList, and the
 * two mutating calls change that copy and write the full array back through writeList. Items count
 * as the same when their provider:id key matches, and both lists keep the newest entry first, each
 * trimmed to its own cap.
 */
package com.solletro.android.upload

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local persistence for the GIF marketplace: favorites and recently uploaded GIFs.
 * Backed by SharedPreferences with a JSON array stored per bucket.
 */
object GifMarketPrefs {

    private const val PREFS = "gif_market_prefs"
    private const val KEY_FAVORITES = "favorites"
    private const val KEY_RECENTS = "recent_uploads"

    /**
     * When a new favorite pushes the count past this, the oldest ones at the end are dropped, so
     * 200 stored plus one added leaves 200.
     */
    private const val FAVORITES_LIMIT = 200
    const val RECENTS_LIMIT = 20

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Identity key combining provider and id, used for deduplication. */
    private fun GifCatalogItem.key(): String = "$provider:$id"

    /**
     * Exposes the private key extension so callers can compare items against favoriteKeys without
     * rebuilding the format.
     */
    fun catalogKey(item: GifCatalogItem): String = item.key()

    private fun GifCatalogItem.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("gifUrl", gifUrl)
        put("previewUrl", previewUrl)
        put("pageUrl", pageUrl)
        put("provider", provider)
        put("license", license)
        // Null optional fields are left out rather than written, which is what lets toItem use
        // has() to restore them as null.
        author?.let { put("author", it) }
        width?.let { put("width", it) }
        height?.let { put("height", it) }
        sizeBytes?.let { put("sizeBytes", it) }
    }

    private fun JSONObject.toItem(): GifCatalogItem? {
        val id = optString("id")
        val gifUrl = optString("gifUrl")
        // An entry lacking id or gifUrl is skipped alone; the rest of the array still loads.
        if (id.isBlank() || gifUrl.isBlank()) return null
        return GifCatalogItem(
            id = id,
            title = optString("title"),
            gifUrl = gifUrl,
            previewUrl = optString("previewUrl").ifBlank { gifUrl },
            pageUrl = optString("pageUrl"),
            provider = optString("provider"),
            license = optString("license"),
            author = optString("author").ifBlank { null },
            width = if (has("width")) optInt("width") else null,
            height = if (has("height")) optInt("height") else null,
            sizeBytes = if (has("sizeBytes")) optLong("sizeBytes") else null
        )
    }

    private fun readList(context: Context, storeKey: String): MutableList<GifCatalogItem> {
        val raw = prefs(context).getString(storeKey, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<GifCatalogItem>()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.toItem()?.let { out.add(it) }
            }
            out
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun writeList(context: Context, storeKey: String, items: List<GifCatalogItem>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply() saves to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so an immediate read sees the new list.
        prefs(context).edit().putString(storeKey, arr.toString()).apply()
    }

    fun favorites(context: Context): List<GifCatalogItem> = readList(context, KEY_FAVORITES)

    /** Returns the provider:id keys of all favorites. */
    fun favoriteKeys(context: Context): Set<String> = favorites(context).map { it.key() }.toSet()

    fun isFavorite(context: Context, item: GifCatalogItem): Boolean =
        favorites(context).any { it.key() == item.key() }

    /** Adds the item to favorites if absent, removes it if present. Returns the new state. */
    fun toggleFavorite(context: Context, item: GifCatalogItem): Boolean {
        val list = readList(context, KEY_FAVORITES)
        val existing = list.indexOfFirst { it.key() == item.key() }
        val nowFav = if (existing >= 0) {
            list.removeAt(existing)
            false
        } else {
            list.add(0, item)
            while (list.size > FAVORITES_LIMIT) list.removeAt(list.size - 1)
            true
        }
        writeList(context, KEY_FAVORITES, list)
        return nowFav
    }

    fun recents(context: Context): List<GifCatalogItem> = readList(context, KEY_RECENTS)

    /** Records an upload; most-recent first, deduped by provider:id key, capped. */
    fun addRecent(context: Context, item: GifCatalogItem) {
        val list = readList(context, KEY_RECENTS)
        // Removing any match first, then inserting at index 0, moves a repeated upload to the
        // front instead of storing it twice.
        list.removeAll { it.key() == item.key() }
        list.add(0, item)
        while (list.size > RECENTS_LIMIT) list.removeAt(list.size - 1)
        writeList(context, KEY_RECENTS, list)
    }
}
