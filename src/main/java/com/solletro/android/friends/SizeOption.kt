package com.solletro.android.friends

/** Boyut seçeneği: etiket, sp değeri, cihaz ölçeği */
internal data class SizeOption(val label: String, val spValue: Int, val deviceScale: Int)
