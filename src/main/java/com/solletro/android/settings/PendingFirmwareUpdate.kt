package com.solletro.android.settings

/**
 * A firmware image chosen for the device (a picked .bin file or a download from the update
 * server), with what the device reported before the update: it is what the confirmation card
 * shows and what startPendingFirmwareUpdate sends.
 */
internal data class PendingFirmwareUpdate(
    val filename: String,
    val bytes: ByteArray,
    val sha256: String,
    /** The device's staging area size the image was checked against. */
    val stageSize: Long,
    val deviceVersion: String,
    val deviceBuild: Int,
    /** The SOLLETRO_FW_META tag of the image (or the manifest's fields), null when it has none. */
    val selectedMetadata: FirmwareMetadata?,
    /** One warning a line (low heap, same version), null when there are none. */
    val warning: String?,
)
