package com.solletro.android.features.plugins

/**
 * Private to this file, so nothing else in the package can use it.
 */
private data class FoodItem(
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
