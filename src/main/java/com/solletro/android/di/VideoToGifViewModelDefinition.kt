/*
 * Koin definition that builds VideoToGifViewModel, resolving its device and friend repositories by
 * type through separate get() calls.
 */
package com.solletro.android.di

import com.solletro.android.features.videotogif.VideoToGifViewModel
import org.koin.core.definition.Definition

internal val videoToGifViewModelDefinition: Definition<VideoToGifViewModel> = {
    VideoToGifViewModel(
            deviceRepository = get(),
            friendRepository = get(),
        )
}
