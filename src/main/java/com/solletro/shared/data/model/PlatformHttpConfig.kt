package com.solletro.shared.data.model

import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.URLBuilder
import java.security.MessageDigest

/**
 * Request timeouts (ms) of device calls that have no inline value; each matches the request cap
 * of the call's *Timeout configuration where one exists.
 */
internal object PlatformHttpConfig {
    const val weatherSettingsTimeout = 6_000L
    const val saveWeatherSettingsTimeout = 3_000L
    const val uploadCustomClockTimeout = 15_000L
    const val deviceInfoTimeout = 5_000L
    const val raw565SwapTimeout = 6_000L
    const val jpegSwapTimeout = 6_000L
}

/**
 * Alarm and settings endpoints: request timeouts (ms) and the query builders of SaveAlarmUrl and
 * SetAlarmSystemEnabledUrl.
 */
internal object DeviceEndpoints {
    const val getAlarmsTimeout = 5_000L
    const val saveAlarmTimeout = 3_000L
    const val setAlarmSystemEnabledTimeout = 3_000L
    const val getSettingsTimeout = 15_000L

    fun saveAlarmUrl(url: URLBuilder, alarm: Alarm) = SaveAlarmUrl(alarm)(url, url)

    fun setAlarmSystemEnabledUrl(url: URLBuilder, enabled: Boolean) = SetAlarmSystemEnabledUrl(enabled)(url, url)
}

/** A hostname (mDNS) needs time to resolve, so it gets a longer ping than an IP address. */
internal fun pingTimeout(isMdns: Boolean): Long = if (isMdns) 3_000L else 1_500L

internal fun statsTimeout(isMdns: Boolean): Long = if (isMdns) 5_000L else 3_000L

/** One /api/media_status poll. */
internal const val statusTimeout = 3_000L

internal const val uploadImageTimeout = 30_000L

internal fun HttpTimeout.HttpTimeoutCapabilityConfiguration.uploadSlideResponseConfig() {
    connectTimeoutMillis = 10_000
    requestTimeoutMillis = 30_000
    socketTimeoutMillis = 30_000
}

/** Lower-case hex SHA-256, the form the device's self-update expects. */
internal fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

/** Share of the firmware sent, 0..100. */
internal fun uploadPercent(sent: Int, total: Int): Int =
    if (total <= 0) 100 else (sent.toLong() * 100 / total).toInt().coerceIn(0, 100)
