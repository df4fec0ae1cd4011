package com.solletro.android

/**
 * Forwards a scanned QR code to the outer callback.
 */
internal class QrCodeCallback(
    private val onQrCodeScanned: (String) -> Unit,
) : (String) -> Unit {
    /**
     * Passes the scanned text through as-is, with no filtering or deduplication.
     */
    override fun invoke(qrCode: String) {
        onQrCodeScanned(qrCode)
    }
}
