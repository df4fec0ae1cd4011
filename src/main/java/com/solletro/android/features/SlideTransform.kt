/*
 * Holds a slide's scale, rotation and x/y offset, defaulting to scale 1 with no rotation or
 * offset.
 */
package com.solletro.android.features

data class SlideTransform(
    val scale: Float = 1f,
    val rotation: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
)
