/*
 * Holds an immutable snapshot of state as a data class, so each change means building a new
 * instance with copy() rather than mutating fields.
 */
package com.solletro.android.features.plugins

/**
 * With no arguments the state is idle and error-free, uses the RSS source with only GUNDEM
 * selected, sets haberSayisi and gecisSuresi to 5, and uses MANUAL frequency.
 */
data class HaberlerUiState(
    val haberler: List<Haber> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val secilenKaynak: HaberSource = HaberSource.RSS,
    val secilenKategoriler: Set<HaberKategori> = setOf(HaberKategori.GUNDEM),
    val gnewsApiKey: String = "",
    val gnewsKategori: String = "general",
    val haberSayisi: Int = 5,
    val gecisSuresi: Int = 5,
    val guncellemeFrekansi: UpdateFrequency = UpdateFrequency.MANUAL,
    val sonGuncelleme: String = "",
    val autoSendEnabled: Boolean = false,
    val isSending: Boolean = false,
    val sendSuccess: Boolean = false,
    val showSettings: Boolean = false,
    val showNews: Boolean = false,
    val searchQuery: String = "",
    val lastAutoUpdateTime: Long = 0L,
    val planId: String? = null
)
