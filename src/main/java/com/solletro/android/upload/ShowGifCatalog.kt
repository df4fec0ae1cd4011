/*
 * Click handler that opens the GIF catalog dialog by setting its visibility flag to true.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal class ShowGifCatalog(
    private val showGifCatalogDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGifCatalogDialog.value = true
    }
}
