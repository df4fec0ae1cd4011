package com.solletro.shared.di

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import com.solletro.shared.data.model.DeviceApi
import com.solletro.shared.data.model.DeviceApiImpl
import com.solletro.shared.data.model.createSharedPooledDeviceHttpClient
import com.solletro.shared.data.repository.CustomClockRepository
import com.solletro.shared.data.repository.CustomClockRepositoryImpl
import com.solletro.shared.data.repository.DeviceRepositoryImpl
import com.solletro.shared.data.repository.TokenRepositoryImpl
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.domain.repository.TokenRepository
import io.ktor.client.HttpClient
import org.koin.dsl.module

/**
 * The device layer: one HTTP client, the device API on it, the token store and the repository,
 * and the saved custom clock designs.
 * DeviceDiscovery comes from platformModule, the Context from androidContext(...).
 */
val sharedModule = module {
    single<HttpClient> { createSharedPooledDeviceHttpClient() }
    single<DeviceApi> { DeviceApiImpl(get()) }
    single<Settings> {
        SharedPreferencesSettings(get<Context>().getSharedPreferences("solletro_device", Context.MODE_PRIVATE))
    }
    single<TokenRepository> { TokenRepositoryImpl(get()) }
    single<DeviceRepository> { DeviceRepositoryImpl(get(), get(), get()) }
    single<CustomClockRepository> { CustomClockRepositoryImpl(get()) }
}
