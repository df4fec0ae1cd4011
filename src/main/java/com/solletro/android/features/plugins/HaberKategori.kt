/*
 * Defines the six news categories, each with a display label, emoji and chip colour, and maps
 * every category to a list of source-name and RSS feed URL pairs. The map has a key for all six
 * entries, so a lookup by any category finds a non-empty list, though the Map type still returns a
 * nullable result.
 */
package com.solletro.android.features.plugins

/**
 * chipColor is a packed 0xAARRGGBB Long; every entry starts with FF, so each chip colour is fully
 * opaque.
 */
enum class HaberKategori(val label: String, val emoji: String, val chipColor: Long) {
    /**
     * GUNDEM is declared first and is also the category Haber uses by default.
     */
    GUNDEM(label = "Gündem", emoji = "📰", chipColor = 0xFF3B82F6L),
    SPOR(label = "Spor", emoji = "⚽", chipColor = 0xFF10B981L),
    TEKNOLOJI(label = "Teknoloji", emoji = "💻", chipColor = 0xFF8B5CF6L),
    EKONOMI(label = "Ekonomi", emoji = "💰", chipColor = 0xFFF59E0BL),
    DUNYA(label = "Dünya", emoji = "🌍", chipColor = 0xFFEF4444L),
    MAGAZIN(label = "Magazin", emoji = "✨", chipColor = 0xFFEC4899L)
}

/** Kategori başına RSS kaynakları: kaynak adı to feed URL */
val KATEGORI_RSS: Map<HaberKategori, List<Pair<String, String>>> = mapOf(
    HaberKategori.GUNDEM to listOf(
        "TRT Haber"       to "https://www.trthaber.com/sondakika.rss",
        "CNN Türk"        to "https://www.cnnturk.com/feed/rss/turkiye/news",
        "Anadolu Ajansı"  to "https://www.aa.com.tr/tr/rss/default?cat=guncel",
        "Hürriyet"        to "https://www.hurriyet.com.tr/rss/gundem"
    ),
    HaberKategori.SPOR to listOf(
        "CNN Türk Spor"   to "https://www.cnnturk.com/feed/rss/spor/news",
        "Hürriyet Spor"   to "https://www.hurriyet.com.tr/rss/spor"
    ),
    HaberKategori.TEKNOLOJI to listOf(
        "Webtekno"        to "https://www.webtekno.com/rss.xml",
        "ShiftDelete"     to "https://shiftdelete.net/feed"
    ),
    HaberKategori.EKONOMI to listOf(
        "Bloomberg HT"    to "https://www.bloomberght.com/rss",
        "Hürriyet Ekonomi" to "https://www.hurriyet.com.tr/rss/ekonomi"
    ),
    HaberKategori.DUNYA to listOf(
        "BBC World"       to "https://feeds.bbci.co.uk/news/world/rss.xml",
        "Hürriyet Dünya"  to "https://www.hurriyet.com.tr/rss/dunya"
    ),
    HaberKategori.MAGAZIN to listOf(
        "Hürriyet Magazin" to "https://www.hurriyet.com.tr/rss/magazin",
        "Milliyet Magazin" to "https://www.milliyet.com.tr/rss/rssNew/magazinRss.xml"
    )
)
