/*
 * Binds one background color option to a change callback, so invoking it reports that option.
 */
package com.solletro.android.stickers

private class StickerBgColorAction(
    private val onBgColorChange: (BgColorOption) -> Unit,
    private val opt: BgColorOption
) : () -> Unit {
    override fun invoke() = onBgColorChange(opt)
}
