/*
 * Click handler bound to one background color option. Invoking it makes that option the selected
 * color in shared state.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState
import com.solletro.android.stickers.BgColorOption

internal class SelectBgColor(
    private val opt: BgColorOption,
    private val selectedBgColor: MutableState<BgColorOption>,
) : () -> Unit {
    override fun invoke() {
        selectedBgColor.value = opt
    }
}
