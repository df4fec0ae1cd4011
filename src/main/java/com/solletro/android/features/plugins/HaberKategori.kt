package com.solletro.android.features.plugins

/**
 * Every chipColor starts with 0xFF and exceeds Int.MAX_VALUE, so it must be held as a Long.
 */
enum class HaberKategori(val label: String, val emoji: String, val chipColor: Long) {
    GUNDEM(label = "Gündem", emoji = "📰", chipColor = 0xFF3B82F6L),
    SPOR(label = "Spor", emoji = "⚽", chipColor = 0xFF10B981L),
    TEKNOLOJI(label = "Teknoloji", emoji = "💻", chipColor = 0xFF8B5CF6L),
    EKONOMI(label = "Ekonomi", emoji = "💰", chipColor = 0xFFF59E0BL),
    DUNYA(label = "Dünya", emoji = "🌍", chipColor = 0xFFEF4444L),
    MAGAZIN(label = "Magazin", emoji = "✨", chipColor = 0xFFEC4899L)
}
