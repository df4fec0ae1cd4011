/*
 * Update interval choices, each with a label and a length in milliseconds; MANUAL carries zero.
 */
package com.solletro.android.features.plugins

enum class UpdateFrequency(val label: String, val intervalMs: Long) {
    MANUAL("Manuel", 0L),
    MIN_15("15 dk", 15 * 60_000L),
    MIN_30("30 dk", 30 * 60_000L),
    HOUR_1("1 saat", 60 * 60_000L),
    HOUR_3("3 saat", 3 * 60 * 60_000L);

    /**
     * Whole minutes, e.g. HOUR_3 gives 10,800,000 / 60,000 = 180; MANUAL gives 0.
     */
    val minutes: Int get() = (intervalMs / 60_000L).toInt()
}
