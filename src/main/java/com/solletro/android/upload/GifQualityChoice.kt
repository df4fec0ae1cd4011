/*
 * Maps a quality-choice index onto three shared states and logs the result. Index 0 keeps the
 * original file, 1 optimizes at max quality, and any other index optimizes normally.
 */
package com.solletro.android.upload

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState

internal class GifQualityChoice(
    private val useOptimization: MutableState<Boolean>,
    private val gifMaxQuality: MutableState<Boolean>,
    private val selectedFileUri: MutableState<Uri?>,
    private val originalChoiceUri: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        useOptimization.value = idx != 0
        gifMaxQuality.value = idx == 1
        // Only the original choice remembers the selected URI, as a string. This is null if no
        // file is selected.
        originalChoiceUri.value = if (idx == 0) selectedFileUri.value?.toString() else null
        Log.i(
            "GifUpload", "quality choice uri=" + selectedFileUri.value +
                " selected=" + when (idx) {
                    0 -> "original"
                    1 -> "maxQuality"
                    else -> "optimize"
                }
        )
    }
}
