package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.domain.repository.DeviceRepository

/**
 * Every call runs inside a device session and logs failures with a per-feature tag; only
 * sendNotification keeps a failure from reaching the caller.
 */
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi,
) : DeviceRepository {

    // Failures are logged and rethrown to the caller.
    override suspend fun uploadNowPlayingArt(data: ByteArray, mediaKey: String?) = try {
        tryWithDeviceSessionOrThrow { deviceApi.uploadNowPlayingArt(data, mediaKey) }
    } catch (e: Exception) {
        // simpleName is null for anonymous classes, so the log then shows "null".
        println("[NowPlayingArt] Hata (${e::class.simpleName}): ${e.message}")
        // Rethrowing the same instance keeps its type and stack trace; a CancellationException is
        // also caught here and passes on unchanged.
        throw e
    }

    // Failures are only logged; the notification is dropped.
    override suspend fun sendNotification(
        appName: String, title: String, text: String, packageName: String,
        durationMs: Long, size: Int, style: Int
    ) =
        try {
            tryWithDeviceSessionOrThrow {
                deviceApi.sendNotification(appName, title, text, packageName, durationMs, size, style)
            }
        } catch (e: Exception) {
            println("[Notif] Hata (${e::class.simpleName}): ${e.message}")
        }

    override suspend fun uploadNotifIcon(data: ByteArray) =
        try {
            tryWithDeviceSessionOrThrow {
                deviceApi.uploadNotifIcon(data)
            }
        } catch (e: Exception) {
            println("[NotifIcon] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }

    override suspend fun uploadDrawing(data: ByteArray) =
        try {
            withDeviceSession { deviceApi.uploadDrawing(data) }
        } catch (e: Exception) {
            println("[Drawing] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }

    override suspend fun setMediaSource(type: String) =
        try { withDeviceSession { deviceApi.setMediaSource(type) } }
        catch (e: Exception) { println("[Source] Hata (${e::class.simpleName}): ${e.message}"); throw e }

}
