package com.solletro.android.features.plugins

/**
 * Holds one saat label, an integer temp and a weatherCode, unvalidated.
 */
data class SaatlikTahmin(val saat: String, val temp: Int, val weatherCode: Int)
