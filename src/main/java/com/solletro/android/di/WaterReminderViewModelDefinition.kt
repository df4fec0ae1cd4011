/*
 * Koin definition that creates WaterReminderViewModel for the device.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.WaterReminderViewModel
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * DeviceRepository is resolved from the scope at creation time and must be registered; the
 * ParametersHolder argument is never read.
 */
val WaterReminderViewModelDefinition: Function2<Scope, ParametersHolder, WaterReminderViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    WaterReminderViewModel(
        repository = scope.get<DeviceRepository>()
    )
}
