package com.solletro.shared.data.model

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

class DeviceApiImpl : DeviceApi {
    // Polls the GIF status once a second until playback succeeds, the GIF is rejected, or timeoutMs elapses.
    override suspend fun waitForGifReady(timeoutMs: Long): GifStatusResponse {
        val started = Clock.System.now().toEpochMilliseconds()
        var last: GifStatusResponse? = null

        while (true) {
            val elapsed = Clock.System.now().toEpochMilliseconds() - started
            // Checked before any request, so a timeoutMs of zero or less throws immediately.
            if (elapsed >= timeoutMs) {
                throw GifRejectedException(
                    "GIF zaman a\ufffd\ufffdm\ufffdna u\ufffdrad\ufffd. Son durum: ${last?.state ?: "unknown"} / ${last?.let(::bestErrorMessage).orEmpty()}",
                )
            }

            val status = try {
                getGifStatus()
            } catch (e: Exception) {
                // A failed status request is retried after a short pause.
                delay(1_000)
                continue
            }

            // Kept for the timeout message; if every request failed it stays null and the message
            // shows "unknown".
            last = status

            if (isPlaybackSuccess(status)) {
                return status
            }

            // Only a status marked failed, by state or gifFailed, reaches the transient and
            // rejection checks; anything else is polled again.
            if (status.state != "failed" && !status.gifFailed) {
                delay(1_000)
                continue
            }

            if (isTransient(status)) {
                // A transient failure is retried instead of being reported right away.
                delay(1_000)
                continue
            }

            throw GifRejectedException(bestErrorMessage(status))
        }
    }
}
