/*
 * Scans a firmware binary's decoded text for a marker and pulls a quoted version and an integer
 * build from the metadata after it, defaulting to empty and zero.
 */
package com.solletro.shared.presentation.viewmodel

internal fun extractFirmwareBinMeta(data: ByteArray): FirmwareBinMeta {
    val str = data.decodeToString()
    val marker = "SOLLETRO_FW_META:"
    val idx = str.indexOf(marker)
    if (idx < 0) return FirmwareBinMeta("", 0)
    val afterMarker = str.substring(idx + marker.length)
    // Metadata ends at the first NUL byte, or after at most 512 characters
    val end = afterMarker.indexOf('\u0000').takeIf { it >= 0 } ?: minOf(afterMarker.length, 512)
    val candidate = afterMarker.substring(0, end)
    val versionPattern = Regex("\\\"version\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
    val buildPattern = Regex("\\\"build\\\"\\s*:\\s*(\\d+)")
    val version = versionPattern.find(candidate)?.groupValues?.getOrNull(1) ?: ""
    // Digits that overflow Int make toIntOrNull return null, so build falls back to 0.
    val build = buildPattern.find(candidate)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    return FirmwareBinMeta(version, build)
}
