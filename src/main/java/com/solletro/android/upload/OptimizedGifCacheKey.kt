/*
 * Keys an optimized GIF by source, encoder flags and integer zoom and pan; data-class equality
 * requires all six fields to match.
 */
package com.solletro.android.upload

internal data class OptimizedGifCacheKey(
    val sourceUri: String,
    val pingPong: Boolean,
    val preferNativeEncoder: Boolean,
    val zoomMilli: Int,
    val panXMilli: Int,
    val panYMilli: Int
)
