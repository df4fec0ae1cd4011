/*
 * File-private DeviceRepository fetched lazily, so Koin must already be started before first
 * access.
 */
package com.solletro.android.features.plugins

import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.core.context.GlobalContext

/** DeviceRepository Koin kökünden çözülür. */
private val repository: DeviceRepository by lazy {
    GlobalContext.get().get<DeviceRepository>()
}
