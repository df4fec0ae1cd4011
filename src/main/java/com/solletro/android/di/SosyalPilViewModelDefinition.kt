/*
 * Koin definition that builds SosyalPilViewModel with the scope's DeviceRepository.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.SosyalPilViewModel
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The repository is looked up each time this lambda runs, and the ParametersHolder argument is
 * ignored.
 */
val SosyalPilViewModelDefinition: Function2<Scope, ParametersHolder, SosyalPilViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    SosyalPilViewModel(
        repository = scope.get<DeviceRepository>()
    )
}
