package com.solletro.android.settings

import androidx.lifecycle.ViewModel
import com.solletro.shared.domain.repository.DeviceRepository

/**
 * The settings view model that appModule registers. The settings screen itself reads and saves
 * through DeviceViewModel; nothing calls a member of this one.
 */
class SettingsViewModel(
    private val deviceRepository: DeviceRepository,
) : ViewModel()
