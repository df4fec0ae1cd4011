/*
 * Builds a CustomClockViewModel from a Koin scope: each invoke resolves the custom clock
 * repository and the device repository by type, passes them by name to the constructor, and
 * returns a new instance per call.
 */
package com.solletro.android.di

internal object CustomClockViewModelDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder, com.solletro.android.features.customclock.CustomClockViewModel> {
    override fun invoke(
        scope: org.koin.core.scope.Scope,
        parameters: org.koin.core.parameter.ParametersHolder
    ): com.solletro.android.features.customclock.CustomClockViewModel {
        return com.solletro.android.features.customclock.CustomClockViewModel(
            clockRepository = scope.get<com.solletro.shared.data.repository.CustomClockRepository>(),
            deviceRepository = scope.get<com.solletro.shared.domain.repository.DeviceRepository>()
        )
    }
}
