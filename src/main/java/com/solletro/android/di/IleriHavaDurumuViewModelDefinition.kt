package com.solletro.android.di

import com.solletro.android.features.plugins.IleriHavaDurumuViewModel
import org.koin.core.definition.Definition

/**
 * The forecast screen's view model; the repository is resolved by parameter type.
 */
internal val ileriHavaDurumuViewModelDefinition: Definition<IleriHavaDurumuViewModel> = {
    IleriHavaDurumuViewModel(
            repository = get(),
        )
}
