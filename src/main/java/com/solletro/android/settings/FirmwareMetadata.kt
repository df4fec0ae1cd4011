/*
 * Firmware project, version and optional build number, all defaulting empty.
 */
package com.solletro.android.settings

internal data class FirmwareMetadata(
    val project: String = "",
    val version: String = "",
    val build: Int? = null,
)
