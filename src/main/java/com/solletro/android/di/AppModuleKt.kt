package com.solletro.android.di

import com.solletro.android.BuildConfig
import com.solletro.android.alarm.AlarmsViewModel
import com.solletro.android.auth.GoogleAuthManager
import com.solletro.android.features.ScreenshotViewModel
import com.solletro.android.features.SlideshowViewModel
import com.solletro.android.features.clockfacemarket.ClockFaceMarketViewModel
import com.solletro.android.features.customclock.CustomClockViewModel
import com.solletro.android.features.gifstudio.GifStudioViewModel
import com.solletro.android.features.plugins.BorsaViewModel
import com.solletro.android.features.plugins.CustomTimerViewModel
import com.solletro.android.features.plugins.DovizViewModel
import com.solletro.android.features.plugins.EkranCizimiViewModel
import com.solletro.android.features.plugins.EkranNotuViewModel
import com.solletro.android.features.plugins.HaberlerViewModel
import com.solletro.android.features.plugins.MuzikViewModel
import com.solletro.android.features.plugins.SosyalPilViewModel
import com.solletro.android.features.plugins.TamagochiViewModel
import com.solletro.android.features.plugins.WaterReminderViewModel
import com.solletro.android.features.screenmarket.ScreenPluginViewModel
import com.solletro.android.features.videotogif.VideoToGifViewModel
import com.solletro.android.friends.FriendRealtimeSyncManager
import com.solletro.android.friends.FriendRepository
import com.solletro.android.friends.FriendViewModel
import com.solletro.android.friends.GitLabFriendApi
import com.solletro.android.settings.AppPreferences
import com.solletro.android.settings.GitLabFirmwareUpdateRepository
import com.solletro.android.settings.SettingsViewModel
import com.solletro.android.stickers.StickerViewModel
import com.solletro.android.update.AndroidApkInstaller
import com.solletro.android.update.AndroidAppUpdateViewModel
import com.solletro.android.update.GitLabAndroidAppUpdateRepository
import com.solletro.android.update.UpdateAvailabilityViewModel
import com.solletro.android.upload.GifCatalogViewModel
import com.solletro.android.upload.UploadViewModel
import com.solletro.shared.domain.repository.DeviceDiscovery
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() is resolved by its parameter type when the instance is created, not when the module
 * loads. That is why a definition can appear below the view models that use it. A type with no
 * definition in this module must come from another module started with it, or creation throws.
 */
val appModule = module {
    // viewModel gives one instance per ViewModelStoreOwner, which is kept across configuration
    // changes.
    viewModel { AlarmsViewModel(get()) }
    viewModel { SettingsViewModel(get(), get(), get(), get(), get()) }
    viewModel { UploadViewModel(get()) }
    viewModel { GifCatalogViewModel(get()) }
    viewModel { DeviceViewModel(get(), get()) }
    viewModel { ScreenshotViewModel(get(), get()) }
    viewModel { SlideshowViewModel(get(), get()) }
    viewModel { CustomClockViewModel(get(), get()) }
    viewModel { GifStudioViewModel(get(), get()) }
    viewModel { VideoToGifViewModel(get()) }
    viewModel { StickerViewModel(get(), get(), get()) }
    viewModel { ScreenPluginViewModel(get()) }
    viewModel { ClockFaceMarketViewModel(get())}
    viewModel { AndroidAppUpdateViewModel(get(), get(), get()) }
    viewModel { UpdateAvailabilityViewModel(get(), get()) }
    viewModel { DovizViewModel(get(), get()) }
    viewModel { BorsaViewModel(get(), get()) }
    viewModel { HaberlerViewModel(get(), get()) }
    viewModel { TamagochiViewModel(get(), get()) }
    viewModel { EkranNotuViewModel(get(), get()) }
    viewModel { EkranCizimiViewModel(get(), get()) }
    viewModel { SosyalPilViewModel(get(), get()) }
    viewModel { CustomTimerViewModel(get(), get()) }
    viewModel { WaterReminderViewModel(get(), get()) }
    viewModel { MuzikViewModel(get()) }
    // Bound to the DeviceDiscovery interface, so requests for that type get this one shared
    // instance. androidContext() needs the context set at Koin startup.
    single<DeviceDiscovery> { AndroidDeviceDiscovery(androidContext()) }
    single<GitLabAndroidAppUpdateRepository> {
        // The BuildConfig values are fixed at build time, so changing them means rebuilding the
        // app.
        GitLabAndroidAppUpdateRepository(
            client = get(),
            projectId = BuildConfig.GITLAB_ANDROID_APP_PROJECT_ID,
            accessToken = BuildConfig.GITLAB_RELEASE_ACCESS_TOKEN,
            currentVersionCode = BuildConfig.VERSION_CODE,
            currentVersionName = BuildConfig.VERSION_NAME
        )
    }
    single { AndroidApkInstaller(androidContext()) }
    single { GitLabFirmwareUpdateRepository(get()) }
    single { AppPreferences(androidContext()) }
    single { GitLabFriendApi(get()) }
    // As singles, FriendRepository and FriendRealtimeSyncManager are one instance each, shared by
    // every FriendViewModel.
    single { FriendRepository(get(), get(), get()) }
    single { FriendRealtimeSyncManager(get()) }
    single { GoogleAuthManager(androidContext(), get()) }
    viewModel { FriendViewModel(get(), get(), get(), get()) }
}
