/*
 * Holds the note editor's immutable form state with its defaults; fitAllowed is computed from the
 * note length on every read.
 */
package com.solletro.android.features.plugins

import androidx.compose.ui.graphics.Color

data class EkranNotuUiState(
    val noteText: String = "",
    val fontSize: Int = 14,
    val textColor: Color = Color.White,
    val bgColor: Color = Color.Black,
    val styleMask: Int = 0,
    val overflow: Int = 1,
    val scrollSpeed: Int = 50, // 0..100
    val isSending: Boolean = false,
    val sendSuccess: Boolean = false,
    val error: String? = null
) {
    /**
     * Overflow mode 1 is accepted only while this is true.
     */
    val fitAllowed: Boolean get() = noteText.length <= EKRAN_NOTU_FIT_MAX_LEN
}
