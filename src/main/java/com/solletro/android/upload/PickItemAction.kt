package com.solletro.android.upload

/** Seçim aksiyonu: onOptimizeOnly verilmişse onu, yoksa onPick'i item ile çağırır. */
private class PickItemAction(
    private val onOptimizeOnly: ((GifCatalogItem) -> Unit)?,
    private val item: GifCatalogItem,
    private val onPick: (GifCatalogItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When onOptimizeOnly is set, onPick is never called for this item.
        val callback = onOptimizeOnly ?: onPick
        callback(item)
    }
}
