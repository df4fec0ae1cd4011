/*
 * Immutable value holding a from/to pair with rate and change, which default to 0.0, plus enabled
 * and gold flags and a key.
 */
package com.solletro.android.features.plugins

data class DovizPair(
    val from:     String,
    val to:       String,
    val rate:     Double  = 0.0,
    val change:   Double  = 0.0,
    val enabled:  Boolean = true,
    val isGold:   Boolean = false,
    val goldKey:  String  = ""
)
