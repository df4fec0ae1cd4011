package com.solletro.android.features.plugins

/** Foods the pet eats; keys are what the inventory, the daily grant and the streak rewards count. */
internal val FoodCatalog = listOf(
    FoodItem("classic", "Klasik mama", "mama", hunger = 22, happiness = 3, health = 1, energy = 4, friendship = 1, price = 4),
    FoodItem("apple", "Elma", "meyve", hunger = 12, happiness = 4, health = 3, energy = 2, friendship = 1, price = 3),
    FoodItem("pear", "Armut", "meyve", hunger = 12, happiness = 5, health = 3, energy = 2, friendship = 1, price = 4),
    FoodItem("salad", "Salata", "sebze", hunger = 14, happiness = 2, health = 6, energy = 3, friendship = 1, price = 6),
    FoodItem("favorite", "Favori tabak", "ozel", hunger = 26, happiness = 10, health = 2, energy = 6, friendship = 3, price = 12),
)

/** The market: one entry per food (adds a portion) and house items (bought once, add comfort). */
internal val MarketCatalog = FoodCatalog.map {
    MarketItem("food_${it.key}", it.label, "mama", price = it.price, foodKey = it.key)
} + listOf(
    MarketItem("cushion", "Yastik", "ev", price = 30, comfort = 8, happiness = 3),
    MarketItem("lamp", "Gece lambasi", "ev", price = 45, comfort = 10, happiness = 2, health = 1),
    MarketItem("plant", "Saksi bitkisi", "ev", price = 60, comfort = 12, health = 3),
    MarketItem("rug", "Hali", "ev", price = 80, comfort = 14, happiness = 4),
)

/** What a new pet starts with. */
internal fun starterInventory(): Map<String, Int> = mapOf("classic" to 3, "apple" to 2)

/** "classic:3,apple:2" (as [encodeCounts] writes it); a blank text gives [fallback]. */
internal fun parseCounts(text: String, fallback: Map<String, Int>): Map<String, Int> {
    if (text.isBlank()) return fallback
    return text.split(",").mapNotNull { entry ->
        val key = entry.substringBefore(":").trim()
        val count = entry.substringAfter(":", "").trim().toIntOrNull()
        if (key.isEmpty() || count == null) null else key to count
    }.toMap()
}

internal fun encodeCounts(counts: Map<String, Int>): String = counts.entries.joinToString(",", transform = CountEntryFormatter)

internal fun parseStringSet(text: String): Set<String> = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/** "bath:1700000000000,..." (as [encodeLongMap] writes it). */
internal fun parseLongMap(text: String): Map<String, Long> = text.split(",").mapNotNull { entry ->
    val key = entry.substringBefore(":").trim()
    val value = entry.substringAfter(":", "").trim().toLongOrNull()
    if (key.isEmpty() || value == null) null else key to value
}.toMap()

internal fun encodeLongMap(values: Map<String, Long>): String = values.entries.joinToString(",", transform = LongEntryFormatter)

internal fun isSleeping(state: TamagochiState, now: Long = System.currentTimeMillis()): Boolean = state.sleepUntilMs > now

/** "critical" when a need is under 20, "needs_care" under 45, "excellent" when all are 80 or more, else "good". */
internal fun needState(state: TamagochiState): String {
    val lowest = minOf(state.hunger, state.cleanliness, state.happiness, state.energy, state.health)
    return when {
        lowest < 20 -> "critical"
        lowest < 45 -> "needs_care"
        lowest >= 80 -> "excellent"
        else -> "good"
    }
}

/** 95_000 ms gives "1 dk 35 sn"; under a minute only the seconds. */
internal fun formatRemaining(ms: Long): String {
    val totalSec = (ms + 999) / 1000
    val min = totalSec / 60
    val sec = totalSec % 60
    return if (min > 0) "$min dk $sec sn" else "$sec sn"
}

/** Badge of a memory by its mark. */
internal fun memoryEmoji(mark: String): String = when (mark) {
    "FD" -> "\uD83C\uDF7D\uFE0F"
    "CL" -> "\uD83D\uDEC1"
    "MD" -> "\uD83D\uDC8A"
    "FR" -> "\uD83D\uDC96"
    "PL" -> "\uD83C\uDFAE"
    "ZZ" -> "\uD83D\uDE34"
    "MK" -> "\uD83D\uDECD\uFE0F"
    "LV" -> "\u2B50"
    "RT" -> "\uD83E\uDDED"
    "ID" -> "\uD83C\uDFF7\uFE0F"
    else -> "\u2022"
}
