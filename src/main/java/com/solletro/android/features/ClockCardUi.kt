/*
 * Immutable values for a clock card; defaultClockId and previewUrl are null unless given.
 */
package com.solletro.android.features

data class ClockCardUi(
    val id: String,
    val title: String,
    val source: String,
    val canDelete: Boolean,
    val defaultClockId: Int? = null,
    val previewUrl: String? = null,
)
