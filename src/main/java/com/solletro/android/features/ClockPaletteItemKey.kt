/*
 * Maps a lazy-list index to a palette's key by calling the key function on items[index].
 */
package com.solletro.android.features

internal class ClockPaletteItemKey(
    private val key: (ClockPalette) -> Any,
    private val items: List<ClockPalette>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
