/*
 * Delegates media deletion to the device repository, without touching UI state.
 */
package com.solletro.android.features.gifstudio

suspend fun GifStudioViewModel.deleteDeviceMedia() {
    deviceRepository.deleteMedia()
}
