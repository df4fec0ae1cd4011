/*
 * Polls a device's self-update status after a firmware update until it reports done, reports a
 * failure, or the attempts run out. Invoking it reports stage 3 progress, then waits 3 seconds
 * before each status read through the model's repository. A failure sets the UI error and reports
 * false, while completion writes the new version into UI state and reports true. Exceptions from a
 * read are treated as the device restarting, and polling goes on. All four exits restart the
 * model's heartbeat.
 */
package com.solletro.shared.presentation.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class PollSelfMigrationCompletion(
    private val model: DeviceViewModel,
    private val onProgress: ((stage: Int, percent: Int?, message: String) -> Unit)?,
    private val onResult: (Boolean, String) -> Unit,
    private val expectedVersion: String?,
    private val expectedBuild: Int?,
    private val onStatus: (String) -> Unit
) {
    /**
     * At worst this waits 60 × 3 s = 180 s before giving up, and the delay comes first so the
     * device has time before the first read.
     */
    suspend operator fun invoke() {
        onProgress?.invoke(3, null, "Son doğrulama bekleniyor...")
        repeat(60) {
            delay(3000)
            try {
                val status = model.deviceRepository.getSelfUpdateStatus()
                // The state is uppercased so the IDLE and COMPLETE checks ignore case, and blank
                // error text counts as no error.
                val state = status.state.uppercase()
                val statusError = status.error?.takeIf { it.isNotBlank() }

                // This is a failure outside fixed_updater mode: an error while inactive and back
                // on the normal table ends polling at once.
                if (statusError != null && !status.active && status.mode != "fixed_updater" && status.normal_table) {
                    val msg = "Güncelleme uygulanamadı. Cihaz eski sürümle güvenli şekilde yeniden açıldı.\nHata: $statusError"
                    model._uiState.update {
                        it.copy(error = msg)
                    }
                    onResult(false, msg)
                    model.startHeartbeat()
                    return
                }

                // In fixed_updater mode, any non-blank error while inactive is final, with no
                // normal_table check.
                if (statusError != null && status.mode == "fixed_updater" && !status.active) {
                    val msg = "Güncelleme uygulanamadı.\nHata: $statusError"
                    model._uiState.update {
                        it.copy(error = msg)
                    }
                    onResult(false, msg)
                    model.startHeartbeat()
                    return
                }

                // Other modes also need normal_table and accept only IDLE or COMPLETE. For
                // example, a normal mode that is inactive, has normal_table false and state IDLE
                // is not done, so polling continues.
                val done = if (status.mode == "fixed_updater") {
                    !status.active && (status.complete || status.last_update_ok || state == "IDLE" || state == "COMPLETE")
                } else {
                    !status.active && status.normal_table && (state == "IDLE" || state == "COMPLETE")
                }

                if (done) {
                    onProgress?.invoke(3, 100, "Güncelleme tamamlandı")
                    // For example, last_from_version "1.2" with last_from_build 7 gives "1.2 build
                    // 7", and a blank version gives the fixed fallback text.
                    val fromVersion = if (status.last_from_version.isNotBlank()) {
                        "${status.last_from_version} build ${status.last_from_build}"
                    } else {
                        "eski sürüm"
                    }
                    val toVersion = if (status.last_to_version.isNotBlank()) {
                        "${status.last_to_version} build ${status.last_to_build}"
                    } else if (status.firmware_version.isNotBlank()) {
                        "${status.firmware_version} build ${status.firmware_build}"
                    } else {
                        "yeni sürüm"
                    }
                    // This prefers the device's last target version, then its current firmware,
                    // then the caller's expectation. An empty result skips the UI version update
                    // below.
                    val newVersionName = when {
                        status.last_to_version.isNotBlank() -> status.last_to_version
                        status.firmware_version.isNotBlank() -> status.firmware_version
                        !expectedVersion.isNullOrBlank() -> expectedVersion
                        else -> ""
                    }
                    // The build falls back in the same order but uses only positive values, and is
                    // 0 when none is known.
                    val newVersionCode = when {
                        status.last_to_build > 0 -> status.last_to_build
                        status.firmware_build > 0 -> status.firmware_build
                        expectedBuild != null && expectedBuild > 0 -> expectedBuild
                        else -> 0
                    }
                    if (newVersionName.isNotBlank()) {
                        model._uiState.update {
                            it.copy(
                                connectedFirmwareVersion = newVersionName,
                                connectedFirmwareBuild = newVersionCode,
                                lastUpdateFromText = fromVersion,
                                lastUpdateToText = toVersion
                            )
                        }
                    }
                    val msg = "Güncelleme tamamlandı: $fromVersion → $toVersion"
                    onStatus(msg)
                    onResult(true, msg)
                    model.startHeartbeat()
                    return
                } else {
                    onProgress?.invoke(3, null, "Son doğrulama bekleniyor...")
                    onStatus("Cihaz kendi kendini guncelliyor: $state")
                }
            } catch (e: Exception) {
                onProgress?.invoke(3, null, "Son doğrulama bekleniyor...")
                onStatus("Cihaz yeniden basliyor, baglanti bekleniyor...")
            }
        }

        // This is reached after 60 polls with no done or failure result, and it reports false even
        // though the update may have applied.
        val msg = "Güncelleme tamamlanmış olabilir ancak uygulama cihazdan doğrulama alamadı. Cihaz normal açıldıysa /api/self_update_status kontrol edin."
        model._uiState.update {
            it.copy(error = msg)
        }
        onResult(false, msg)
        model.startHeartbeat()
    }
}
