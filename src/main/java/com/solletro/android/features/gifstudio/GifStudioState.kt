/*
 * Holds the GIF studio's screen state. It covers the elements, the background colour and its
 * animation, the current selection, and progress and message fields for generating, saving and
 * loading. It also holds the prepared GIF's details and the preview viewport and timing settings.
 * Every field is a val, so any change needs a new instance.
 */
package com.solletro.android.features.gifstudio

import android.net.Uri

data class GifStudioState(
    val elements: List<GifStudioElement> = emptyList(),
    val bgColor: String = "#000000",
    val bgAnimationType: GifBgAnimationType = GifBgAnimationType.STATIC,
    val selectedElementIndex: Int? = null,
    val isGenerating: Boolean = false,
    val generationProgress: String = "",
    val errorMessage: String? = null,
    val successMessage: String? = null,

    // Cihaza kaydetme
    val isSaving: Boolean = false,
    val saveMessage: String? = null,

    // Cihazdan yükleme
    val isLoading: Boolean = false,
    val loadMessage: String? = null,

    // Üretim veya cihazdan yükleme tamamlandığında hazır olan GIF
    val preparedGifUri: Uri? = null,
    val preparedGifName: String? = null,
    val preparedGifSizeBytes: Long? = null,
    val preparedGifSource: String? = null,

    // Önizleme viewport (WYSIWYG)
    val viewportScale: Float = 1.0f,
    val viewportPanX: Float = 0f,
    val viewportPanY: Float = 0f,
    val frameCount: Int = 10,
    val delayMs: Int = 100
)
