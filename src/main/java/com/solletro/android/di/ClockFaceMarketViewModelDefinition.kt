/*
 * Koin definition that builds ClockFaceMarketViewModel; get() resolves its device repository and
 * fails at creation if no matching binding is registered.
 */
package com.solletro.android.di

import com.solletro.android.features.clockfacemarket.ClockFaceMarketViewModel
import org.koin.core.definition.Definition

internal val clockFaceMarketViewModelDefinition: Definition<ClockFaceMarketViewModel> = {
    ClockFaceMarketViewModel(
            deviceRepository = get(),
        )
}
