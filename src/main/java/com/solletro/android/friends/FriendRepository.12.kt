package com.solletro.android.friends

import com.solletro.shared.data.model.GifRejectedException
import com.solletro.shared.domain.repository.DeviceRepository
import java.security.MessageDigest

private val HEX_CHARS: CharArray = "0123456789abcdef".toCharArray()

private fun hexOfByte(b: Byte): String {
    // Masking maps the signed byte to 0..255, so -1 becomes 255 and prints "ff" rather than
    // indexing with a negative value.
    val v = b.toInt() and 0xFF
    return "${HEX_CHARS[v ushr 4]}${HEX_CHARS[v and 0x0F]}"
}

class FriendRepository(
    private val deviceRepository: DeviceRepository,
) {

    /**
     * Whether a failure is a permanent rejection (a GifRejectedException, or a message
     * reporting a size, storage, integrity or missing-media problem) rather than a transient one.
     */
    private fun isPermanentReject(e: Exception): Boolean {
        if (e is GifRejectedException) return true
        // An exception without a message counts as transient.
        val m = e.message ?: return false
        return m.contains("larger than", ignoreCase = true) ||
            m.contains("too large", ignoreCase = true) ||
            m.contains("not enough storage", ignoreCase = true) ||
            m.contains("Integrity check failed", ignoreCase = true) ||
            m.contains("Media path missing", ignoreCase = true)
    }

    /**
     * Gate a push on the device actually being reachable and not busy.
     * A failed heartbeat and a null heartbeat result both throw.
     */
    private suspend fun assertDeviceReachable() {
        val stats = try {
            deviceRepository.tryHeartbeat()
        } catch (e: Exception) {
            throw Exception("Cihaza şu an ulaşılamıyor: ${e.message}")
        }
        // A null heartbeat is reported as busy, separately from an unreachable device.
        if (stats == null) throw Exception("Cihaz meşgul; medya sonraki denemede uygulanacak")
    }

    companion object

    private fun sha256Hex(input: String): String {
        // A fresh digest per call avoids sharing MessageDigest, which is not thread-safe; output
        // is 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.encodeToByteArray())
        return bytes.joinToString("") { hexOfByte(it) }
    }

    private fun sha256Bytes(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        return hash.joinToString("") { hexOfByte(it) }
    }
}
