/*
 * Lists the slideshow screen's states: idle, upload progress as current of total, success with or
 * without a skipped count, deleting, saving config, saved, or an error.
 */
package com.solletro.android.features

sealed class SlideshowUiState {
    object Idle : SlideshowUiState()
    data class Uploading(val current: Int, val total: Int) : SlideshowUiState()
    object Success : SlideshowUiState()
    data class SuccessWithSkipped(val skippedCount: Int) : SlideshowUiState()
    object Deleting : SlideshowUiState()
    data class Error(val message: String) : SlideshowUiState()
    object SavingConfig : SlideshowUiState()
    object ConfigSaved : SlideshowUiState()
}
