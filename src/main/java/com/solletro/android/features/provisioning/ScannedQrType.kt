package com.solletro.android.features.provisioning

/**
 * Pairing.payload starts with "{" and contains an "ip" key. Any Provisioning field may be null.
 */
sealed class ScannedQrType {
    /** QR belongs to a Smart Display (pairing payload or pairing URL). */
    data class Pairing(val payload: String) : ScannedQrType()
    /** QR belongs to an ESP Wi-Fi provisioning portal. */
    data class Provisioning(val ssid: String?, val password: String?, val url: String?) : ScannedQrType()
    /** QR is not something we can recognize. */
    object Unknown : ScannedQrType()
}
