/*
 * Holds one immutable snapshot of what the device screen shows: loading and error flags, pairing
 * progress, fetched settings, stats, info, weather, alarms, clock faces, discovered devices and
 * logs. Nullable fields stay null until filled, and lists start empty.
 */
package com.solletro.shared.presentation.state

import com.solletro.shared.data.model.AlarmsResponse
import com.solletro.shared.data.model.DeviceInfoResponse
import com.solletro.shared.data.model.InstalledClockFace
import com.solletro.shared.data.remote.DeviceData
import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.domain.repository.Device

/**
 * Every field has a default, so DeviceScreenState() is a valid starting state, and the data-class
 * copy() lets an update change only the fields that moved. Firmware and update texts start as
 * empty strings, the build number and RSSI as zero.
 */
data class DeviceScreenState(
    val isLoading: Boolean = false,
    val deviceData: DeviceData? = null,
    val error: String? = null,
    val isPairing: Boolean = false,
    val pairingToken: String? = null,
    val isAuthenticated: Boolean = false,
    val pendingIp: String? = null,
    val pairingError: String? = null,
    val pairingTriggerError: String? = null,
    val settings: DeviceSettings? = null,
    val deviceStats: DeviceStats? = null,
    val deviceInfo: DeviceInfoResponse? = null,
    val weatherSettings: WeatherSettings? = null,
    val installedClockFaces: List<InstalledClockFace> = emptyList(),
    val discoveredDevices: List<Device> = emptyList(),
    val alarms: AlarmsResponse? = null,
    val isDeviceConnected: Boolean = true,  // Assume connected until proven otherwise
    val wifiRssi: Int = 0,  // WiFi signal strength
    val deviceLogs: List<DeviceLogEntry> = emptyList(),
    val connectedFirmwareVersion: String = "",
    val connectedFirmwareBuild: Int = 0,
    val lastUpdateFromText: String = "",
    val lastUpdateToText: String = "",
)
