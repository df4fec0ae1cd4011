/*
 * Turns an item-based content-type function into an index-based one by looking up the item in the
 * stored list.
 */
package com.solletro.android.stickers

class StickerGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
