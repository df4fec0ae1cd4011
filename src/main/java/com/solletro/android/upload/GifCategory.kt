/*
 * Maps catalog filter choices to GifCatalogSource, where All has no source and means every
 * provider; source() and fromSource() are exact inverses, so converting either way round-trips.
 */
package com.solletro.android.upload

enum class GifCategory {
    All,
    Giphy,
    Klipy;

    fun source(): GifCatalogSource? =
        when (this) {
            All -> null
            Giphy -> GifCatalogSource.GIPHY
            Klipy -> GifCatalogSource.KLIPY
        }

    companion object {
        fun fromSource(source: GifCatalogSource?): GifCategory =
            when (source) {
                null -> All
                GifCatalogSource.GIPHY -> Giphy
                GifCatalogSource.KLIPY -> Klipy
            }
    }
}
