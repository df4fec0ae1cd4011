package com.solletro.shared.data.repository

import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.domain.repository.DeviceRepository

// Device setters (media display mode, media screen style, hourglass theme, karaoke mode, prayer
// settings) and the karaoke line sender, each sending its call through a device session; the
// setters also log failures before rethrowing them.
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> withDeviceSession(block: suspend () -> T): T
class DeviceRepositoryImpl(
    private val deviceApi: DeviceApi,
) : DeviceRepository {

    /**
     * The mode is passed on as given, with no range check here. The bracketed tag in each setter's
     * log line shows which setter failed.
     */
    override suspend fun setMediaDisplayMode(mode: Int) {
        try {
            withDeviceSession {
                deviceApi.setMediaDisplayMode(mode)
            }
        } catch (e: Exception) {
            // The catch also sees coroutine cancellation. Rethrowing it unchanged keeps
            // cancellation and every other failure reaching the caller, so the log line never
            // swallows an error.
            println("[MediaDispMode] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setMediaScreenStyle(style: Int) {
        try {
            withDeviceSession {
                deviceApi.setMediaScreenStyle(style)
            }
        } catch (e: Exception) {
            println("[MediaScreenStyle] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setHourglassTheme(theme: Int) {
        try {
            withDeviceSession {
                deviceApi.setHourglassTheme(theme)
            }
        } catch (e: Exception) {
            println("[HourglassTheme] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    override suspend fun setKaraokeMode(enabled: Boolean) {
        try {
            withDeviceSession {
                deviceApi.setKaraokeMode(enabled)
            }
        } catch (e: Exception) {
            println("[Karaoke] Hata (${e::class.simpleName}): ${e.message}")
            throw e
        }
    }

    /**
     * Unlike the setters above, failures here reach the caller without a log line.
     */
    override suspend fun sendKaraokeLine(line: String, next: String, mediaKey: String) {
        withDeviceSession {
            deviceApi.sendKaraokeLine(line, next, mediaKey)
        }
    }

    /**
     * Like sendKaraokeLine, this and setPrayerCity pass failures straight to the caller without
     * logging them.
     */
    override suspend fun setPrayerOnHome(enabled: Boolean) {
        withDeviceSession {
            deviceApi.setPrayerOnHome(enabled)
        }
    }

    override suspend fun setPrayerCity(city: String) {
        withDeviceSession {
            deviceApi.setPrayerCity(city)
        }
    }
}
