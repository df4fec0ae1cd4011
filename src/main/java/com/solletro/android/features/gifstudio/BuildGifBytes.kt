/*
 * Renders the current studio state into GIF bytes by passing its elements, background, frame
 * timing and viewport values to createGifBytes.
 */
package com.solletro.android.features.gifstudio

suspend fun GifStudioViewModel.buildGifBytes(currentState: GifStudioState): ByteArray =
    createGifBytes(
        currentState.elements,
        currentState.bgColor,
        currentState.bgAnimationType,
        currentState.frameCount,
        currentState.delayMs,
        currentState.viewportScale,
        currentState.viewportPanX,
        currentState.viewportPanY
    )
