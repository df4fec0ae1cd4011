/*
 * A named set of colors, each held as a string under a string key.
 */
package com.solletro.android.features

data class ClockPalette(val name: String, val colors: Map<String, String>)
