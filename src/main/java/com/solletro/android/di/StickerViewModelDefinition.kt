/*
 * Koin definition that builds StickerViewModel, resolving both the device and friend repositories
 * by type through separate get() calls.
 */
package com.solletro.android.di

import com.solletro.android.stickers.StickerViewModel
import org.koin.core.definition.Definition

internal val stickerViewModelDefinition: Definition<StickerViewModel> = {
    StickerViewModel(
            deviceRepository = get(),
            friendRepository = get(),
        )
}
