/*
 * Koin definition that constructs UploadViewModel with the DeviceRepository from the calling
 * scope, passed as deviceRepository, ignoring injection parameters.
 */
package com.solletro.android.di

import com.solletro.android.upload.UploadViewModel
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val UploadViewModelDefinition: Function2<Scope, ParametersHolder, UploadViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    UploadViewModel(
        deviceRepository = scope.get<DeviceRepository>(),
    )
}
