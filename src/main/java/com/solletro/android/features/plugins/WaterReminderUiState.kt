/*
 * Water reminder state; defaults are 60-minute interval, 2000 ml goal, inactive, no error.
 */
package com.solletro.android.features.plugins

data class WaterReminderUiState(
    val intervalMin: Int = 60,
    val goalMl: Int = 2000,
    val active: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null
)
