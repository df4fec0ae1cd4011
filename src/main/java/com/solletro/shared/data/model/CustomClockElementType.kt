/*
 * Lists the kinds of custom clock element: time, date, weather readouts, text and shapes.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant breaks previously stored data.
 */
@Serializable
enum class CustomClockElementType {
    TIME,
    DATE,
    WEATHER_ICON,
    WEATHER_TEMP,
    TEXT,
    SHAPE_RECT,
    SHAPE_CIRCLE,
    SHAPE_LINE,
    SHAPE_TRIANGLE,
    SHAPE_STAR,
    SHAPE_HEART,
    SHAPE_DIAMOND,
    SHAPE_BLOB,
    SHAPE_RANDOM,
    SHAPE_STAIRS
}
