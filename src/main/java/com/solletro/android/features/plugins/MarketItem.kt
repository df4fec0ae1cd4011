package com.solletro.android.features.plugins

/**
 * One Tamagochi market entry; stat fields default to zero and foodKey to null.
 */
internal data class MarketItem(
    val key: String,
    val label: String,
    val category: String,
    val price: Int,
    val foodKey: String? = null,
    val comfort: Int = 0,
    val happiness: Int = 0,
    val health: Int = 0
)
