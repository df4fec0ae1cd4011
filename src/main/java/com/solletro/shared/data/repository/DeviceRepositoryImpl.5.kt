package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.domain.repository.DeviceRepository

/**
 * Device Repository Implementation
 */
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi
) : DeviceRepository {

    override suspend fun uploadScreenPluginPreview(previewData: ByteArray, pluginId: String) = withDeviceSession {
        deviceApi.uploadScreenPluginPreview(previewData, pluginId)
    }

    override suspend fun uploadScreenPluginRender(renderData: ByteArray, pluginId: String) = withDeviceSession {
        deviceApi.uploadScreenPluginRender(renderData, pluginId)
    }

    override suspend fun activateScreenPlugin(pluginId: String) = withDeviceSessionFast {
        deviceApi.activateScreenPlugin(pluginId)
    }

    override suspend fun deleteScreenPlugin(pluginId: String) = withDeviceSession {
        deviceApi.deleteScreenPlugin(pluginId)
    }

    override suspend fun getPluginSettings(pluginId: String): Map<String, String> = withDeviceSession {
        deviceApi.getPluginSettings(pluginId)
    }

    override suspend fun savePluginSettings(pluginId: String, settings: Map<String, String>) = withDeviceSessionFast {
        deviceApi.savePluginSettings(pluginId, settings)
    }

    override suspend fun focusPluginScreen(pluginId: String): Boolean = withDeviceSessionFast {
        deviceApi.focusPluginScreen(pluginId)
    }

    override suspend fun sendNowPlaying(title: String, artist: String, album: String) {
        try {
            // Whatever tryWithDeviceSession returns is discarded, and thrown Exceptions are
            // swallowed silently, unlike sendNowPlayingFull which prints them.
            tryWithDeviceSession {
                deviceApi.sendNowPlaying(title, artist, album)
            }
        } catch (e: Exception) {
            // Now-playing updates are best effort; failures are ignored
        }
    }

    override suspend fun sendNowPlayingFull(
        title: String,
        artist: String,
        album: String,
        positionMs: Long,
        durationMs: Long,
        action: String,
        speed: Float,
        hasArtwork: Boolean,
        artworkReady: Boolean,
        forceRedraw: Boolean,
        clientDbg: String?
    ) {
        // Any Exception is printed and not rethrown, so callers of this method never receive one
        // from the device call.
        try {
            // A null result from tryWithDeviceSession counts as not delivered, so only a non-null
            // result leads to the success log below.
            val delivered = tryWithDeviceSession {
                deviceApi.sendNowPlayingFull(
                    title, artist, album, positionMs, durationMs, action, speed,
                    hasArtwork, artworkReady, forceRedraw, clientDbg
                )
            } != null
            // Periodic "tick" updates are not logged
            if (delivered && action != "tick") {
                // The base URL is read at log time, after the call has already gone through.
                println("[NowPlaying] OK: $title (base=${getDeviceBaseUrl()})")
            }
        } catch (e: Exception) {
            println("[NowPlaying] API hatasi (${e::class.simpleName}): ${e.message}")
        }
    }
}
