package com.solletro.shared.data.model

import kotlinx.coroutines.delay

class DeviceApiImpl : DeviceApi {

    /**
     * Stages the self-migration firmware on the device in chunks and then finishes
     * and commits it. An interrupted session with the same size and sha256 is resumed.
     * A failed attempt is retried from begin; the device session is cancelled unless
     * it can still be resumed.
     */
    override suspend fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: ((phase: Int, progress: Int?, detail: String?) -> Unit)?
    ) {
        // Quotes are stripped, and a name that ends up blank becomes firmware.bin.
        val safeFilename = filename.replace("\"", "").ifBlank { "firmware.bin" }
        val maxAttempts = 3
        val chunkSize = 4 * 1024
        val chunkDelayMs = 150L

        var attempt = 1
        var lastError: Exception? = null
        var finishStarted = false

        while (true) {
            if (attempt > 1) {
                println("[SelfUpdate] Attempt $attempt/$maxAttempts - waiting 5s before retrying begin...")
                delay(5000)
            }
            try {
                println("[SelfUpdate] Preparing device and initiating begin...")
                prepareDeviceForSelfUpdate()

                // A failed status read counts as no session, so begin starts fresh.
                val existingStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                val canResume = existingStatus?.takeIf {
                    it.state.equals("RECEIVING", ignoreCase = true) &&
                            it.expected_size == data.size.toLong() &&
                            it.sha256.equals(sha256, ignoreCase = true)
                }

                var offset = if (canResume == null) {
                    postSelfUpdateBegin(safeFilename, data.size, sha256)
                    onProgress?.invoke(1, 0, "Dosya cihaza aktarılıyor")
                    0
                } else {
                    // The device count is clamped to the data range. A count at or above data.size
                    // skips straight to finish.
                    val resumedOffset = canResume.written.coerceIn(0L, data.size.toLong()).toInt()
                    println("[SelfUpdate] Existing interrupted update found. Resuming from $resumedOffset")
                    onProgress?.invoke(1, uploadPercent(resumedOffset, data.size),
                        "Yarım kalan güncelleme devam ediyor")
                    resumedOffset
                }

                var chunkRetries = 0

                while (offset < data.size) {
                    // With 10000 bytes and offset 8192, end is 10000 and the last chunk holds 1808
                    // bytes.
                    val end = minOf(offset + chunkSize, data.size)
                    val chunk = data.copyOfRange(offset, end)

                    try {
                        postSelfUpdateChunk(chunk, offset)
                        offset = end
                        chunkRetries = 0
                        
                        onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                        
                        delay(chunkDelayMs)
                    } catch (e: Exception) {
                        delay(1500)

                        // The device may have stored the chunk even though the request failed.
                        val currentStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                        if (currentStatus != null && currentStatus.state == "RECEIVING") {
                            val deviceWritten = currentStatus.written.coerceIn(0L, data.size.toLong()).toInt()
                            // The device already holds this whole chunk or more, so the request
                            // failure is ignored and sending skips ahead.
                            if (deviceWritten >= end) {
                                println("[SelfUpdate] Chunk at offset $offset was successfully written on device despite HTTP response failure. Continuing.")
                                offset = deviceWritten
                                chunkRetries = 0
                                onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                                continue
                            }
                            // The device stored part of this chunk. Sending resumes from its
                            // count, and the retry counter is kept because the chunk is still
                            // incomplete.
                            if (deviceWritten >= offset) {
                                println("[SelfUpdate] Resuming from device written offset: $deviceWritten")
                                offset = deviceWritten
                                onProgress?.invoke(1, uploadPercent(offset, data.size), "Dosya cihaza aktarılıyor")
                                continue
                            }
                        }

                        // Counted only when the device shows no progress. Five in a row abort this
                        // attempt.
                        chunkRetries++
                        println("[SelfUpdate] Chunk upload failed at offset $offset (consecutive=$chunkRetries): ${e.message}")
                        
                        val maxConsecutiveChunkRetries = 5
                        if (chunkRetries >= maxConsecutiveChunkRetries) {
                            throw Exception("Too many consecutive chunk upload failures at offset $offset: ${e.message}", e)
                        }
                        
                        // An unreadable status retries the same chunk, while a session that left
                        // RECEIVING ends the attempt.
                        if (currentStatus != null && currentStatus.state != "RECEIVING") {
                            throw Exception("Device update session is no longer active (state=${currentStatus.state}). Cannot resume chunk.", e)
                        }
                    }
                }
                
                // Loop exited when offset reached data.size, meaning last chunk was successful
                println("[SelfUpdate] All chunks written successfully. Finishing upload...")
                onProgress?.invoke(1, 100, "Dosya cihaza aktarılıyor")
                // Set before finishing, so a failure from here on is rethrown without cancelling
                // the session or restarting the upload.
                finishStarted = true
                onProgress?.invoke(2, null, "Cihaz güncellemeyi başlatıyor")
                
                postSelfUpdateFinishAndAcceptCommit()
                return
            } catch (e: Exception) {
                lastError = e
                println("[SelfUpdate] Staging attempt failed: ${e.message}")

                // Once finish has begun the device may already be committing, so neither cancel
                // nor retry is attempted.
                if (finishStarted) {
                    println("[SelfUpdate] Finish already started. Not cancelling and not retrying full upload.")
                    throw e
                }
                
                val currentFailureStatus = runCatching { getSelfUpdateStatus() }.getOrNull()
                val shouldKeepSession = currentFailureStatus != null &&
                    currentFailureStatus.state.equals("RECEIVING", ignoreCase = true) &&
                    currentFailureStatus.expected_size == data.size.toLong() &&
                    currentFailureStatus.sha256.equals(sha256, ignoreCase = true)
                    
                // A matching RECEIVING session is left open so the next attempt resumes it instead
                // of calling begin.
                if (shouldKeepSession) {
                    println("[SelfUpdate] Leaving interrupted update session active for resume.")
                } else {
                    runCatching { postSelfUpdateCancel() }
                }
                
                // The third failed attempt rethrows its error.
                if (attempt == maxAttempts) {
                    throw lastError ?: Exception("Self migration update failed")
                }
                
                attempt++
            }
        }
    }

}
