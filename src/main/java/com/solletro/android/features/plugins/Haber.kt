/*
 * One news item; its category falls back to GUNDEM when none is given.
 */
package com.solletro.android.features.plugins

data class Haber(
    val title: String,
    val description: String,
    val source: String,
    val publishedAt: String,
    val url: String,
    val kategori: HaberKategori = HaberKategori.GUNDEM
)
