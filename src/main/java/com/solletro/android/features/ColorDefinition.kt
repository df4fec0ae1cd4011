package com.solletro.android.features

/** One color setting, with its key, label and default color. */
data class ColorDefinition(val key: String, val label: String, val defaultColor: String)
