/*
 * Koin definition that builds EkranCizimiViewModel, passing a repository that get() resolves by
 * its declared type.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.EkranCizimiViewModel
import org.koin.core.definition.Definition

internal val ekranCizimiViewModelDefinition: Definition<EkranCizimiViewModel> = {
    EkranCizimiViewModel(
            repository = get(),
        )
}
