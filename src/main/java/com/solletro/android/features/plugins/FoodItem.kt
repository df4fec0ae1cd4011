package com.solletro.android.features.plugins

/**
 * One food of the Tamagochi catalogue; the stat fields are what one portion adds.
 */
internal data class FoodItem(
    val key: String,
    val label: String,
    val category: String,
    val hunger: Int,
    val happiness: Int,
    val health: Int,
    val energy: Int,
    val friendship: Int,
    val price: Int
)
