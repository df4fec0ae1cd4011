/*
 * Koin definition that builds AlarmsViewModel, with get() resolving its device repository by the
 * parameter's type.
 */
package com.solletro.android.di

import com.solletro.android.alarm.AlarmsViewModel
import org.koin.core.definition.Definition

internal val alarmsViewModelDefinition: Definition<AlarmsViewModel> = {
    AlarmsViewModel(
            deviceRepository = get(),
        )
}
