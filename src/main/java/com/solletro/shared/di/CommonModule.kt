/*
 * Builds a Koin module that keeps one shared ESP32Manager and creates a fresh use case on every
 * request, wired either to that manager or to a DeviceRepository.
 */
package com.solletro.shared.di

import com.solletro.shared.data.remote.ESP32Manager
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.usecase.GetDeviceDataUseCase
import com.solletro.shared.domain.usecase.GetDeviceStatsUseCase
import com.solletro.shared.domain.usecase.GetSettingsUseCase
import com.solletro.shared.domain.usecase.PairingUseCase
import com.solletro.shared.domain.usecase.RemoteControlUseCase
import com.solletro.shared.domain.usecase.ResetColorsUseCase
import com.solletro.shared.domain.usecase.SaveSettingsUseCase
import org.koin.dsl.module

fun commonModule() = module {
    // single keeps one ESP32Manager for the whole container, so all four ESP32-backed use cases
    // share its state.
    single { ESP32Manager() }
    
    // Use cases backed by ESP32Manager
    factory { GetDeviceDataUseCase(get<ESP32Manager>()) }
    factory { PairingUseCase(get<ESP32Manager>()) }
    factory { GetSettingsUseCase(get<ESP32Manager>()) }
    factory { SaveSettingsUseCase(get<ESP32Manager>()) }
    
    // Use cases backed by DeviceRepository
    factory { GetDeviceStatsUseCase(get<DeviceRepository>()) }
    factory { RemoteControlUseCase(get<DeviceRepository>()) }
    factory { ResetColorsUseCase(get<DeviceRepository>()) }
}
