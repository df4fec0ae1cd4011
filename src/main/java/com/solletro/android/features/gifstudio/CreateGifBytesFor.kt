package com.solletro.android.features.gifstudio

/** Encodes the given editor state into GIF bytes. */
internal fun GifStudioViewModel.createGifBytesFor(s: GifStudioState): ByteArray = createGifBytes(
    s.elements,
    s.bgColor,
    s.bgAnimationType,
    s.frameCount,
    s.delayMs,
    s.viewportScale,
    s.viewportPanX,
    s.viewportPanY,
)
