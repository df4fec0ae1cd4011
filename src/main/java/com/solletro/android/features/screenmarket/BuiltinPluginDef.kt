/*
 * Immutable description of a built-in plugin, including its settings route.
 */
package com.solletro.android.features.screenmarket

data class BuiltinPluginDef(
    val id: String,
    val name: String,
    val description: String,
    val emoji: String,
    val settingsRoute: String
)
