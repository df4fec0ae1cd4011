/*
 * Maps a lazy-list index to a palette's content type by applying the given function to
 * items[index].
 */
package com.solletro.android.features

internal class ClockPaletteItemContentType(
    private val contentType: (ClockPalette) -> Any?,
    private val items: List<ClockPalette>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
