/*
 * Checks a GIF byte array without decoding it and returns a Result with a reason message on
 * failure. validate() runs its checks in order and stops at the first failure, carrying width and
 * height once they are read. Only when every check passes does it walk the block structure through
 * countFramesBestEffort and skipSubBlocks to count image descriptors.
 */
package com.solletro.android.upload

// GIF dosyasının temel biçimini telefonda denetler: imza (GIF87a/GIF89a), boyutlar,
// azami kenar uzunluğu ve son 32 byte içinde trailer (0x3B) varlığı.
object GifFormatValidator {
    data class Result(
        val isValid: Boolean,
        val reason: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val frameCount: Int = 0
    )

    fun validate(data: ByteArray, maxSide: Int = 240): Result {
        /**
         * At least 14 bytes guarantee that indexes 0 to 13 exist for the signature, the sizes and
         * the packed byte read later.
         */
        if (data.size < 14) return Result(false, "GIF dosyasi eksik veya bozuk.")
        val signature = data.copyOfRange(0, 6).decodeToString()
        if (signature != "GIF87a" && signature != "GIF89a") {
            return Result(false, "Dosya gecerli bir GIF degil.")
        }
        /**
         * Little-endian: bytes 0x40 0x01 at offset 6 give a width of 320.
         */
        val width = readU16(data, 6)
        val height = readU16(data, 8)
        if (width <= 0 || height <= 0) return Result(false, "GIF boyutlari gecersiz.")
        /**
         * With the default maxSide of 240, a 320x200 GIF fails here but still reports its size.
         */
        if (width > maxSide || height > maxSide) {
            return Result(false, "GIF cozunurlugu ESP32 icin cok buyuk.", width, height)
        }
        /**
         * Passes if any of the last 32 bytes, or of every byte in a shorter file, equals 0x3B, not
         * only the final byte.
         */
        val hasTrailer = data.takeLast(minOf(32, data.size)).any { it == 0x3B.toByte() }
        if (!hasTrailer) {
            return Result(false, "GIF bitis isareti (trailer 0x3B) eksik.", width, height)
        }
        val frameCount = runCatching { countFramesBestEffort(data) }.getOrDefault(0)
        return Result(true, "", width, height, frameCount)
    }

    // Tam bir decode değil; yalnızca image descriptor'ları sayar. Sonuç isValid kararını
    // etkilemez; hata olursa validate() frame sayısını 0 bırakır.
    private fun countFramesBestEffort(data: ByteArray): Int {
        // Byte 13 follows the 6-byte header and the 7-byte screen descriptor. If bit 7 of the
        // packed byte is set, a global color table of 2^(n+1) three-byte entries follows; n = 7
        // skips 768 bytes.
        var offset = 13
        val packed = data[10].toInt() and 0xFF
        if (packed and 0x80 != 0) {
            offset += (1 shl ((packed and 0x07) + 1)) * 3
            if (offset > data.size) return 0
        }
        var frameCount = 0
        while (offset < data.size) {
            when (data[offset].toInt() and 0xFF) {
                0x3B -> return frameCount
                0x21 -> {
                    // Steps over the introducer and label bytes, then skips the extension's data
                    // sub-blocks.
                    offset += 2
                    if (offset > data.size) return frameCount
                    offset = skipSubBlocks(data, offset)
                    if (offset < 0) return frameCount
                }
                0x2C -> {
                    offset += 1
                    if (offset + 9 > data.size) return frameCount
                    // The image descriptor body is 9 bytes and its packed field is the last one; a
                    // local color table is skipped the same way as the global one.
                    val imagePacked = data[offset + 8].toInt() and 0xFF
                    offset += 9
                    if (imagePacked and 0x80 != 0) {
                        offset += (1 shl ((imagePacked and 0x07) + 1)) * 3
                        if (offset > data.size) return frameCount
                    }
                    if (offset >= data.size) return frameCount
                    offset += 1 // LZW minimum code size
                    offset = skipSubBlocks(data, offset)
                    if (offset < 0) return frameCount
                    // A frame is counted only after its image data sub-blocks end cleanly, so
                    // truncated data returns the frames counted so far.
                    frameCount += 1
                }
                else -> return frameCount
            }
        }
        return frameCount
    }

    /**
     * Each sub-block is a length byte followed by that many bytes. A zero length ends the chain
     * and returns the offset just past it, while running past the end returns -1.
     */
    private fun skipSubBlocks(data: ByteArray, start: Int): Int {
        var offset = start
        while (offset < data.size) {
            val blockSize = data[offset].toInt() and 0xFF
            offset += 1
            if (blockSize == 0) return offset
            if (offset + blockSize > data.size) return -1
            offset += blockSize
        }
        return -1
    }

    private fun readU16(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
    }
}
