package com.solletro.android.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Built from appModuleDeclaration; load into Koin before any dependency is resolved.
 */
val appModule = module { appModuleDeclaration() }

/**
 * Registers every definition of the app, each written in its own Definition file under di/. Each
 * get() is resolved by its parameter type when the instance is created, not when the module
 * loads. That is why a definition can appear below the view models that use it. A type with no
 * definition in this module must come from another module started with it, or creation throws:
 * DeviceDiscovery and the use cases come from the shared layer's platformModule and
 * commonModule, which bind them once.
 *
 * A definition file joins the build (leaves src/build/not-yet-compiled.txt) once its classes
 * compile, and tests start Koin with those definitions; this file, which names every area, joins
 * last, with MainApplication.
 */
fun Module.appModuleDeclaration() {
    // viewModel gives one instance per ViewModelStoreOwner, which is kept across configuration
    // changes.
    viewModel(definition = alarmsViewModelDefinition)
    viewModel(definition = settingsViewModelDefinition)
    viewModel(definition = UploadViewModelDefinition)
    viewModel(definition = GifCatalogViewModelDefinition)
    viewModel(definition = DeviceViewModelDefinition)
    viewModel(definition = ScreenshotViewModelDefinition)
    viewModel(definition = SlideshowViewModelDefinition)
    viewModel(definition = CustomClockViewModelDefinition)
    viewModel(definition = GifStudioViewModelDefinition)
    viewModel(definition = videoToGifViewModelDefinition)
    viewModel(definition = stickerViewModelDefinition)
    viewModel(definition = screenPluginViewModelDefinition)
    viewModel(definition = clockFaceMarketViewModelDefinition)
    viewModel(definition = androidAppUpdateViewModelDefinition)
    viewModel(definition = updateAvailabilityViewModelDefinition)
    viewModel(definition = dovizViewModelDefinition)
    viewModel(definition = borsaViewModelDefinition)
    viewModel(definition = haberlerViewModelDefinition)
    viewModel(definition = tamagochiViewModelDefinition)
    viewModel(definition = ekranNotuViewModelDefinition)
    viewModel(definition = ekranCizimiViewModelDefinition)
    viewModel(definition = SosyalPilViewModelDefinition)
    viewModel(definition = CustomTimerViewModelDefinition)
    viewModel(definition = WaterReminderViewModelDefinition)
    viewModel(definition = ileriHavaDurumuViewModelDefinition)
    viewModel(definition = MuzikViewModelDefinition)
    single(definition = GitLabAndroidAppUpdateRepositoryDefinition)
    single(definition = AndroidApkInstallerDefinition)
    single(definition = GitLabFirmwareUpdateRepositoryDefinition)
    single(definition = AppPreferencesDefinition)
    single(definition = GitLabFriendApiDefinition)
    // As singles, FriendRepository and FriendRealtimeSyncManager are one instance each, shared by
    // every FriendViewModel.
    single(definition = FriendRepositoryDefinition)
    single(definition = FriendRealtimeSyncManagerDefinition)
    single(definition = GoogleAuthManagerDefinition)
    viewModel(definition = FriendViewModelDefinition)
}
