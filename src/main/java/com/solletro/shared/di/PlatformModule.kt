/*
 * Provides a Koin module that holds one shared DeviceDiscovery, built from the Context that Koin
 * resolves.
 */
package com.solletro.shared.di

import android.content.Context
import com.solletro.shared.domain.repository.DeviceDiscovery
import org.koin.core.module.Module
import org.koin.dsl.module

fun platformModule(): Module = module {
    // Android-specific dependencies
    single { DeviceDiscovery(get<Context>()) }
}
