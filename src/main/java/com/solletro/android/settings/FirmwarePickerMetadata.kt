/*
 * Extracts optional firmware metadata from raw image bytes by delegating to readFirmwareMetadata.
 */
package com.solletro.android.settings

internal fun firmwarePickerMetadata(bytes: ByteArray): FirmwareMetadata? = readFirmwareMetadata(bytes)
