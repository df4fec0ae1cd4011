package com.solletro.android.stickers

/** Applies a new sort mode to the ViewModel. */
internal class StickerSortModeChangeAction(
    private val viewModel: StickerViewModel
) : (StickerSortMode) -> Unit {
    override fun invoke(it: StickerSortMode) {
        // Forwards every selection, even one equal to the current mode.
        viewModel.setSortMode(it)
    }
}
