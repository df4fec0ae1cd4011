/*
 * Builds a DeviceViewModel from a Koin scope by resolving ten dependencies by type, a mix of use
 * cases and repositories, and passing each by name to its constructor; every invoke returns a new
 * instance.
 */
package com.solletro.android.di

internal object DeviceViewModelDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder, com.solletro.shared.presentation.viewmodel.DeviceViewModel> {
    override fun invoke(
        scope: org.koin.core.scope.Scope,
        parameters: org.koin.core.parameter.ParametersHolder
    ): com.solletro.shared.presentation.viewmodel.DeviceViewModel {
        // Koin's get throws if a requested type has no definition reachable from this scope, so a
        // new constructor parameter added here also needs a binding in the Koin modules.
        return com.solletro.shared.presentation.viewmodel.DeviceViewModel(
            getDeviceDataUseCase = scope.get<com.solletro.shared.domain.usecase.GetDeviceDataUseCase>(),
            pairingUseCase = scope.get<com.solletro.shared.domain.usecase.PairingUseCase>(),
            deviceDiscovery = scope.get<com.solletro.shared.domain.repository.DeviceDiscovery>(),
            getSettingsUseCase = scope.get<com.solletro.shared.domain.usecase.GetSettingsUseCase>(),
            saveSettingsUseCase = scope.get<com.solletro.shared.domain.usecase.SaveSettingsUseCase>(),
            getDeviceStatsUseCase = scope.get<com.solletro.shared.domain.usecase.GetDeviceStatsUseCase>(),
            remoteControlUseCase = scope.get<com.solletro.shared.domain.usecase.RemoteControlUseCase>(),
            tokenRepository = scope.get<com.solletro.shared.domain.repository.TokenRepository>(),
            resetColorsUseCase = scope.get<com.solletro.shared.domain.usecase.ResetColorsUseCase>(),
            deviceRepository = scope.get<com.solletro.shared.domain.repository.DeviceRepository>()
        )
    }
}
