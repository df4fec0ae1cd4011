package com.solletro.android.features.plugins

/**
 * What the news screen's controls report to [HaberlerViewModel.onIntent]. Slider values arrive as
 * the raw Float.
 */
sealed interface HaberlerIntent {
    data class HaberSayisiChanged(val value: Float) : HaberlerIntent
    data class RefreshIntervalChanged(val frequency: UpdateFrequency) : HaberlerIntent
    data class GecisSuresiChanged(val seconds: Float) : HaberlerIntent
    data class GnewsApiKeyChanged(val key: String) : HaberlerIntent
    data class GnewsKategoriChanged(val kategori: String) : HaberlerIntent
    data class ToggleKategori(val kategori: HaberKategori) : HaberlerIntent
}
