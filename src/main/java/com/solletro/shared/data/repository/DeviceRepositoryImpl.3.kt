package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.domain.repository.DeviceRepository

/**
 * Each call is handed to DeviceApi inside one of two session wrappers; which wrapper a call uses
 * is the only per-call decision here.
 */
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi
) : DeviceRepository {

    /**
     * The Boolean returned is whatever withDeviceSessionFast yields for this block; it is not
     * checked or changed here.
     */
    override suspend fun setRaw565SwapBytes(enabled: Boolean): Boolean = withDeviceSessionFast {
        deviceApi.setRaw565SwapBytes(enabled)
    }

    override suspend fun setJpegSwapBytes(enabled: Boolean): Boolean = withDeviceSessionFast {
        deviceApi.setJpegSwapBytes(enabled)
    }

    /**
     * Any result of the block is dropped, so callers get Unit.
     */
    override suspend fun sendRemoteControlCommand(action: String, mode: String) {
        withDeviceSessionFast {
            deviceApi.sendRemoteControlCommand(action, mode)
        }
    }

    /**
     * Screenshot, upload, slideshow, delete and reset calls use withDeviceSession. Swap-byte,
     * command, colour and settings calls use the Fast wrapper.
     */
    override suspend fun getScreenshot(): ByteArray = withDeviceSession {
        deviceApi.getScreenshot()
    }

    override suspend fun resetColors(clockFaceId: Int) {
        withDeviceSessionFast {
            deviceApi.resetColors(clockFaceId)
        }
    }

    override suspend fun uploadSlide(data: ByteArray, index: Int, variant: String) {
        withDeviceSession {
            deviceApi.uploadSlide(data, index, variant)
        }
    }

    override suspend fun saveSlideshowConfig(
        interval: Int,
        transition: Int,
        count: Int,
        shuffle: Boolean,
        scaleUp: Boolean
    ) {
        withDeviceSession {
            deviceApi.saveSlideshowConfig(interval, transition, count, shuffle, scaleUp)
        }
    }

    override suspend fun deleteMedia() {
        withDeviceSession {
            deviceApi.deleteMedia()
        }
    }

    override suspend fun factoryReset() {
        withDeviceSession {
            deviceApi.factoryReset()
        }
    }

    override suspend fun saveDeviceSettings(settings: DeviceSettings) {
        withDeviceSessionFast {
            deviceApi.saveDeviceSettings(settings)
        }
    }

    override suspend fun uploadCustomClock(json: String) {
        withDeviceSession {
            deviceApi.uploadCustomClock(json)
        }
    }
}
