package com.solletro.android.upload

/**
 * Equality spans all six fields, and zoom and pan are Int values so keys compare exactly.
 */
private data class OptimizedGifCacheKey(
    val uriString: String,
    val pingPong: Boolean,
    val preferNativeEncoder: Boolean,
    val zoomMillis: Int,
    val panXMilli: Int,
    val panYMilli: Int
)
