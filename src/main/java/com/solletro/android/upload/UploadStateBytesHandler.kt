package com.solletro.android.upload


/**
 * Upload ViewModel bildirim güncellemesi: `{ bytes -> uiState = Uploading(bytes) }` eşdeğeri.
 */
internal class UploadStateBytesHandler(
    private val viewModel: UploadViewModel
) : Function1<String, Unit> {
    override fun invoke(currentBytesStr: String) {
        // Each call replaces uiState with a new Uploading state carrying the given string.
        viewModel.uiState = UploadScreenState.Uploading(currentBytesStr)
    }
}
