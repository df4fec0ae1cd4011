/*
 * Renders one byte as two uppercase hex digits, e.g. -1 gives FF.
 */
package com.solletro.android.features.plugins

private object ByteHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
