/*
 * Pairs a CustomClockElement with its animation mode, which is STATIC unless another mode is
 * given.
 */
package com.solletro.android.features.gifstudio

import com.solletro.shared.data.model.CustomClockElement

data class GifStudioElement(
    val base: CustomClockElement,
    val animationType: GifAnimationType = GifAnimationType.STATIC
)
