/*
 * One day's forecast: date string, day name, min/max temperatures and weather code.
 */
package com.solletro.android.features.plugins

data class GunlukTahmin(
    val tarih: String,
    val maxTemp: Int,
    val minTemp: Int,
    val weatherCode: Int,
    val gunAdi: String
)
