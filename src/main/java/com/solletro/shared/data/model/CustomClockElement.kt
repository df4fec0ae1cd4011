/*
 * Serializable description of one custom clock element: its kind, placement, size, styling and
 * text.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Only type lacks a default, so decoded data must supply it.
 */
@Serializable
data class CustomClockElement(
    val type: CustomClockElementType,
    val x: Int = 120,
    val y: Int = 120,
    val width: Int = 50,
    val height: Int = 50,
    val size: Int = 2,
    val font: Int = 2,
    val color: String = "#FFFFFF",
    val opacity: Int = 100,
    val text: String = "",
    val format: String = "",
    val align: CustomClockAlign = CustomClockAlign.CENTER
)
