/*
 * Koin definition that builds SettingsViewModel, passing a device repository that get() resolves
 * by its declared type.
 */
package com.solletro.android.di

import com.solletro.android.settings.SettingsViewModel
import org.koin.core.definition.Definition

internal val settingsViewModelDefinition: Definition<SettingsViewModel> = {
    SettingsViewModel(
            deviceRepository = get(),
        )
}
