/*
 * Delegates hashing of the bytes to sha256Hex and returns its string unchanged.
 */
package com.solletro.android.settings

internal fun sha256Of(bytes: ByteArray): String {
    return sha256Hex(bytes)
}
