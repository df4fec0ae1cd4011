/*
 * Immutable timer state; nowEpoch defaults to the current epoch seconds, evaluated anew at each
 * construction or copy-free instantiation.
 */
package com.solletro.android.features.plugins

data class CustomTimerUiState(
    val minutes: Int = 5,
    val label: String = "",
    val running: Boolean = false,
    val endEpoch: Long = 0,
    val totalSec: Int = 0,
    val nowEpoch: Long = System.currentTimeMillis() / 1000L,
    val busy: Boolean = false,
    val error: String? = null,
    val homeStyle: Int = 0
)
