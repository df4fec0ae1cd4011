package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.DeviceInfoResponse
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.data.model.SelfUpdateStatusResponse
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.domain.repository.DeviceRepository

// Device uploads and the self-update, stats and device-info calls. Every call runs
// inside a device session; uploads also run as an exclusive transfer.
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi
) : DeviceRepository {

    override suspend fun uploadGifFileOnly(
        data: ByteArray,
        filename: String,
        speed: Int,
        loopMode: Int
    ) {
        // The transfer wraps the session, so the session is entered only inside
        // runExclusiveTransfer. Every upload below uses this same nesting.
        runExclusiveTransfer {
            withDeviceSession {
                deviceApi.uploadGifFileSession(data, speed, loopMode)
            }
        }
    }

    override suspend fun uploadImage(data: ByteArray, filename: String) {
        runExclusiveTransfer { withDeviceSession { deviceApi.uploadImageSession(data, filename) } }
    }

    override suspend fun uploadImageRaw565(data: ByteArray) {
        runExclusiveTransfer { withDeviceSession { deviceApi.uploadImageRaw565Session(data) } }
    }

    override suspend fun uploadFirmware(data: ByteArray, filename: String) {
        runExclusiveTransfer { withDeviceSession { deviceApi.uploadFirmwareSession(data, filename) } }
    }

    /**
     * Precheck, status, recover, stats and info all run in a device session without
     * runExclusiveTransfer.
     */
    override suspend fun getSelfUpdatePrecheck(): SelfUpdatePrecheckResponse =
        withDeviceSession { deviceApi.getSelfUpdatePrecheck() }

    /**
     * The sha256 string and onProgress are handed to deviceApi unchanged. Progress is reported
     * from that call as sent and total byte counts plus a phase name.
     */
    override suspend fun uploadSelfMigrationFirmware(
        data: ByteArray,
        filename: String,
        sha256: String,
        onProgress: (sentBytes: Int, totalBytes: Int, phase: String) -> Unit
    ) {
        runExclusiveTransfer {
            withDeviceSession {
                deviceApi.uploadSelfMigrationFirmwareSession(data, filename, sha256, onProgress)
            }
        }
    }

    /**
     * Unlike the uploads, cancel is not wrapped in runExclusiveTransfer; only withDeviceSession
     * applies.
     */
    override suspend fun cancelSelfUpdate() {
        withDeviceSession { deviceApi.cancelSelfUpdate() }
    }

    override suspend fun recoverSelfUpdate(): SelfUpdateStatusResponse =
        withDeviceSession { deviceApi.recoverSelfUpdate() }

    override suspend fun getSelfUpdateStatus(): SelfUpdateStatusResponse =
        withDeviceSession { deviceApi.getSelfUpdateStatus() }

    override suspend fun getDeviceStats(): DeviceStats =
        withDeviceSession { deviceApi.getDeviceStats() }

    override suspend fun getDeviceInfo(): DeviceInfoResponse =
        withDeviceSession { deviceApi.getDeviceInfo() }

}
