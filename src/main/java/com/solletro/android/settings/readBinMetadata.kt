/*
 * Returns firmware metadata for raw image bytes, passed straight through from
 * readFirmwareMetadata.
 */
package com.solletro.android.settings

internal fun readBinMetadata(bytes: ByteArray): FirmwareMetadata? {
    return readFirmwareMetadata(bytes)
}
