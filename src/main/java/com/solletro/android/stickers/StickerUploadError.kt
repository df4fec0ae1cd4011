/*
 * Toasts the current error message, then resets the view model state.
 */
package com.solletro.android.stickers

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State

/** Shows upload error. */
internal suspend fun StickerUploadError(
    context: Context,
    viewModel: StickerViewModel,
    uiState: State<StickerUiState>
) {
    // Precondition: uiState must hold StickerUiState.Error, or the cast throws.
    Toast.makeText(context, (uiState.value as StickerUiState.Error).message, Toast.LENGTH_LONG).show()
    viewModel.resetState()
}
