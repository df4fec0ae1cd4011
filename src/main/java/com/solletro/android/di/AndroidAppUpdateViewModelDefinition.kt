/*
 * Koin definition that builds AndroidAppUpdateViewModel, resolving its repository and installer
 * through get(), which matches each binding by parameter type.
 */
package com.solletro.android.di

import com.solletro.android.update.AndroidAppUpdateViewModel
import org.koin.core.definition.Definition

internal val androidAppUpdateViewModelDefinition: Definition<AndroidAppUpdateViewModel> = {
    AndroidAppUpdateViewModel(
            repository = get(),
            installer = get(),
        )
}
