package com.solletro.android.features.provisioning

import java.util.Locale

/**
 * Parses scanned QR content into a pairing or provisioning target.
 *
 * Supported:
 * - Smart Display pairing payload: {"ip":"192.168.1.50","code":"123456"}
 * - URL containing a pairing code: http://<host>/...?code=123456 (host != 192.168.4.1)
 * - Wi-Fi QR payloads whose SSID looks like a provisioning AP, e.g.
 *     - WIFI:T:WPA;S:<ssid>;P:<password>;;
 * - Plain text containing an SSID hint, e.g. SSID=<ssid> (password is not extracted)
 */
object EspProvisioningQrParser {

    /**
     * Checks run in a fixed order and the first match wins. Wi-Fi QR and pairing URLs go first, so
     * a URL with a code on a non-AP host counts as pairing even if its path holds "/settings".
     */
    fun parse(payload: String): ScannedQrType {
        val raw = payload.trim()
        if (raw.isBlank()) return ScannedQrType.Unknown

        // 0) Wi-Fi QR (best effort)
        parseWifiQr(raw)?.let { return it }

        // 1) Pairing via embedded code in firmware URL: http://<ip>/...?code=123456
        parsePairingUrl(raw)?.let { return it }

        // 2) Provisioning URL to AP config page
        if (looksLikeProvisioningUrl(raw)) {
            return ScannedQrType.Provisioning(
                ssid = null,
                password = null,
                url = if (raw.startsWith("http", ignoreCase = true)) raw else "http://192.168.4.1/",
            )
        }

        // 3) Smart Display pairing payload
        if (raw.startsWith("{") && raw.contains("\"ip\"")) {
            return ScannedQrType.Pairing(payload = raw)
        }

        // 4) Provisioning hints (generic)
        if (looksLikeProvisioningPayload(raw)) {
            return ScannedQrType.Provisioning(
                ssid = extractProvisioningSsid(raw),
                password = null,
                url = "http://192.168.4.1/",
            )
        }

        return ScannedQrType.Unknown
    }

    private fun parsePairingUrl(raw: String): ScannedQrType.Pairing? {
        if (!raw.startsWith("http://", ignoreCase = true) && !raw.startsWith("https://", ignoreCase = true)) return null
        val codeMatch = Regex("[?&]code=([0-9]{4,8})").find(raw) ?: return null
        val code = codeMatch.groupValues.getOrNull(1) ?: return null

        // Extract host from URL
        val hostMatch = Regex("^https?://([^/?#:]+)", RegexOption.IGNORE_CASE).find(raw) ?: return null
        val host = hostMatch.groupValues.getOrNull(1) ?: return null
        if (host == "192.168.4.1") return null // provisioning AP, not a pairing IP

        return ScannedQrType.Pairing(payload = "{\"ip\":\"$host\",\"code\":\"$code\"}")
    }

    // WIFI:T:<auth>;S:<ssid>;P:<password>;;
    private fun parseWifiQr(raw: String): ScannedQrType.Provisioning? {
        if (!raw.startsWith("WIFI:", ignoreCase = true)) return null
        // Fields split on every ';', and a value keeps any ':' after its first one, so "P:a:b"
        // gives "a:b". A later duplicate key overwrites an earlier one.
        val body = raw.substringAfter(':')
        val fields = mutableMapOf<String, String>()
        body.split(';').forEach { part ->
            val key = part.substringBefore(':', missingDelimiterValue = "").uppercase()
            val value = part.substringAfter(':', missingDelimiterValue = "")
            if (key.isNotBlank()) fields[key] = value
        }
        val ssid = fields["S"]?.takeIf { it.isNotBlank() } ?: return null
        // Returning null lets a non-device Wi-Fi QR fall through to the later checks.
        if (!isProvisioningSsid(ssid)) return null
        val pass = fields["P"]?.takeIf { it.isNotBlank() }
        return ScannedQrType.Provisioning(ssid = ssid, password = pass, url = "http://192.168.4.1/")
    }

    private fun looksLikeProvisioningUrl(raw: String): Boolean {
        val lower = raw.lowercase(Locale.ROOT)
        val host = lower.contains("192.168.4.1")
        val path = lower.contains("/save") || lower.contains("/scan") || lower.contains("/provision") || lower.contains("/settings")
        return host || path
    }

    private fun looksLikeProvisioningPayload(raw: String): Boolean {
        val lower = raw.lowercase(Locale.ROOT)
        return lower.contains("esp32_smartdisplay") ||
            lower.contains("smartdisplay") ||
            lower.contains("pucks") ||
            lower.contains("solletro") ||
            extractProvisioningSsid(raw) != null
    }

    private fun extractProvisioningSsid(raw: String): String? {
        // Very lightweight extraction of an "ssid=" / "s:" style hint.
        val match = Regex("(?i)(ssid|s)\\s*[:=]\\s*([A-Za-z0-9_\\- ]{3,32})").find(raw)
        val ssid = match?.groupValues?.getOrNull(2)?.trim()
        return if (ssid != null && isProvisioningSsid(ssid)) ssid else null
    }

    private fun isProvisioningSsid(ssid: String): Boolean {
        val lower = ssid.trim().lowercase(Locale.ROOT)
        return lower.startsWith("esp32") ||
            lower.startsWith("pucks") ||
            lower.startsWith("solletro") ||
            lower.startsWith("smartdisplay") ||
            lower.contains("smart display")
    }
}
