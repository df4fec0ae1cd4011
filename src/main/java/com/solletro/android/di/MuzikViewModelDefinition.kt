/*
 * Koin definition giving MuzikViewModel the DeviceRepository resolved from the calling scope;
 * injection parameters are not used.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.MuzikViewModel
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Creation fails if no DeviceRepository is bound.
 */
val MuzikViewModelDefinition: Function2<Scope, ParametersHolder, MuzikViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    MuzikViewModel(
        repository = scope.get<DeviceRepository>()
    )
}
