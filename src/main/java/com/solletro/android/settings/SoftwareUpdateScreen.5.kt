package com.solletro.android.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import java.security.MessageDigest
import java.util.Locale

// Maps raw updater error text to a user-facing message.
internal fun humanUpdateError(raw: String?): String {
    val text = raw ?: ""
    return when {
        // Checks run in order and the first match wins; unmatched non-blank text is returned
        // unchanged.
        text.contains("Update already active", ignoreCase = true) ->
            "Cihazda yarım kalmış bir güncelleme var. Kurtarma başlatılacak."
        text.contains("Updater partition is empty or invalid", ignoreCase = true) ||
            text.contains("Magic=0xff", ignoreCase = true) ||
            text.contains("First USB full install must flash updater", ignoreCase = true) ||
            text.contains("Updater partition not found", ignoreCase = true) ||
            text.contains("Updater firmware is missing or invalid", ignoreCase = true) ->
            "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. Sorun sürerse updates.example/guncelleme sayfasından kabloyla güncelleyin."
        text.isBlank() -> "Bellenim güncellemesi sırasında bilinmeyen bir hata oluştu."
        else -> text
    }
}

internal fun getUpdateNetworkCostInfo(context: Context): UpdateNetworkCostInfo {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no capabilities for it, every flag is false except metered, so
    // unknown links count as costly.
    val activeNetwork =
        cm.activeNetwork
            ?: return UpdateNetworkCostInfo(
                false,
                false,
                false,
                true,
            )
    val caps =
        cm.getNetworkCapabilities(activeNetwork)
            ?: return UpdateNetworkCostInfo(
                false,
                false,
                false,
                true,
            )
    val onWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    val onCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    // Metered if Android says so, or if the active link is cellular.
    val metered =
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) || onCellular
    return UpdateNetworkCostInfo(
        true,
        onWifi,
        onCellular,
        metered,
    )
}

private fun formatDownloadSize(bytes: Long): String {
    if (bytes <= 0L) return "unknown size"
    // For example, 1572864 bytes gives "1.50 MB"; Locale.US keeps '.' as the decimal separator.
    return String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0)
}

internal fun getFirmwareFileName(
    context: Context,
    uri: Uri,
): String {
    val displayName =
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    // Tries the display name first, then the last path segment, then "firmware.bin".
    return displayName
        ?.takeIf { it.isNotBlank() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: "firmware.bin"
}

internal fun readFirmwareBytes(
    context: Context,
    uri: Uri,
): ByteArray {
    // The whole file is read into memory; a null stream throws.
    context.contentResolver.openInputStream(uri)?.use { return it.readBytes() }
    throw IllegalArgumentException("Bellenim dosyası okunamadı.")
}

internal fun formatFirmwareProgress(progress: FirmwareUpdateProgress): String {
    // Out-of-range percents are clamped, e.g. 130 shows as "%100"; a null percent adds no suffix.
    val percentText = progress.percent?.let { " - %${it.coerceIn(0, 100)}" }.orEmpty()
    // For stage 2 and percent 45 this gives "2/3 <message> - %45".
    return "${progress.stage}/3 ${progress.message}$percentText"
}

private fun formatFirmwareVersion(
    version: String,
    build: Int,
): String {
    val cleanVersion = version.takeUnless { it.isBlank() } ?: "Bilinmiyor"
    return if (build > 0) "$cleanVersion build $build" else cleanVersion
}

internal fun formatSelectedFirmware(metadata: FirmwareMetadata?): String {
    if (metadata == null || metadata.version.isBlank()) return "Sürüm bilgisi bulunamadı"
    return metadata.build?.takeIf { it > 0 }?.let { "${metadata.version} build $it" }
        ?: metadata.version
}

internal fun sameFirmwareWarning(
    deviceVersion: String?,
    deviceBuild: Int,
    metadata: FirmwareMetadata?,
): String? {
    // A missing or blank version on either side means there is nothing to compare, so no warning.
    val currentVersion = deviceVersion.takeUnless { it.isNullOrBlank() } ?: return null
    val selectedVersion =
        metadata?.version?.takeUnless { it.isBlank() } ?: return null
    if (currentVersion != selectedVersion) return null

    val selectedBuild = metadata.build
    // Warns when the builds cannot be compared (either one unknown) or are equal; two known,
    // differing builds give no warning.
    return if (selectedBuild == null || deviceBuild <= 0 || deviceBuild == selectedBuild) {
        "Seçilen bellenim cihazdaki sürümle aynı görünüyor. Yine de yükleyebilirsiniz."
    } else {
        null
    }
}

internal fun readFirmwareMetadata(bytes: ByteArray): FirmwareMetadata? {
    // The metadata is a JSON object embedded right after a fixed marker.
    val marker = "SOLLETRO_FW_META:".toByteArray()
    val markerIndex = indexOfBytes(bytes, marker)
    if (markerIndex < 0) return null
    val jsonStart = markerIndex + marker.size
    val jsonEnd = findJsonObjectEnd(bytes, jsonStart) ?: return null
    val json = bytes.copyOfRange(jsonStart, jsonEnd).decodeToString()
    val metadata =
        FirmwareMetadata(
            project = extractJsonString(json, "project") ?: "",
            version = extractJsonString(json, "version") ?: "",
            build = extractJsonInt(json, "build"),
        )
    // Partial metadata is kept; only when all three fields are empty is it treated as missing.
    return metadata.takeIf {
        it.project.isNotBlank() || it.version.isNotBlank() || it.build != null
    }
}

/**
 * Finds the end (exclusive) of the first JSON object starting at [start] by counting braces.
 * Returns null if no object closes within 512 bytes.
 */
private fun findJsonObjectEnd(
    bytes: ByteArray,
    start: Int,
): Int? {
    var depth = 0
    var started = false
    // The scan stops 512 bytes past the marker, so a longer object is reported as not found and
    // the metadata as absent.
    val limit = minOf(bytes.size, start + 512)
    var i = start
    while (i < limit) {
        // Masking to 0..255 keeps bytes of multi-byte UTF-8 characters at 0x80 or above, so they
        // never match an ASCII brace.
        val c = bytes[i].toInt().and(0xff).toChar()
        if (c == '{') {
            depth++
            started = true
        } else if (c == '}' && started) {
            depth--
            if (depth == 0) return i + 1
        }
        i++
    }
    return null
}

private fun indexOfBytes(
    bytes: ByteArray,
    needle: ByteArray,
): Int {
    if (needle.isEmpty() || bytes.size < needle.size) return -1
    for (i in 0..(bytes.size - needle.size)) {
        var matched = true
        for (j in needle.indices) {
            if (bytes[i + j] != needle[j]) {
                matched = false
                break
            }
        }
        if (matched) return i
    }
    return -1
}

private fun extractJsonString(
    json: String,
    field: String,
): String? {
    val pattern = Regex("\"$field\"\\s*:\\s*\"([^\"]*)\"")
    return pattern.find(json)?.groupValues?.getOrNull(1)
}

private fun extractJsonInt(
    json: String,
    field: String,
): Int? {
    val pattern = Regex("\"$field\"\\s*:\\s*(\\d+)")
    // Only unsigned digits match, and a value beyond Int range turns into null rather than
    // throwing.
    return pattern.find(json)?.groupValues?.getOrNull(1)?.toIntOrNull()
}

internal fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
