/*
 * Koin definition that builds UpdateAvailabilityViewModel from three resolved bindings: the app
 * update repository, the firmware update repository and appPrefs, each matched by type.
 */
package com.solletro.android.di

import com.solletro.android.update.UpdateAvailabilityViewModel
import org.koin.core.definition.Definition

internal val updateAvailabilityViewModelDefinition: Definition<UpdateAvailabilityViewModel> = {
    UpdateAvailabilityViewModel(
            appUpdateRepository = get(),
            firmwareUpdateRepository = get(),
            appPrefs = get(),
        )
}
