/*
 * Returns null for every item, so no item gets a key of its own.
 */
package com.solletro.android.stickers

object StickerGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
