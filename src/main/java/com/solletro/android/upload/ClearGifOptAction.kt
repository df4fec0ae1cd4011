/*
 * Adapts viewModel.clearGifOpt into a no-argument callback object.
 */
package com.solletro.android.upload

internal class ClearGifOptAction(
    private val viewModel: UploadViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearGifOpt()
    }
}
