/*
 * Koin definition that supplies CustomTimerViewModel with its repository.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.CustomTimerViewModel
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The DeviceRepository is resolved from the same scope each time this runs, so that binding must
 * be registered or the lookup fails.
 */
val CustomTimerViewModelDefinition: Function2<Scope, ParametersHolder, CustomTimerViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    CustomTimerViewModel(
        repository = scope.get<DeviceRepository>()
    )
}
