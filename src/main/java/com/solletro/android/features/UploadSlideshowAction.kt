/*
 * Click handler that starts an upload through the view model. The two effective settings are fixed
 * when the action is built, while the state holders are read only at click time.
 */
package com.solletro.android.features

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// onClick
internal class UploadSlideshowAction(
    private val viewModel: SlideshowViewModel,
    private val context: Context,
    private val effectiveTransition: Int,
    private val effectiveScaleUp: Boolean,
    private val selectedUris: MutableState<List<Uri>>,
    private val interval: MutableState<Float>,
    private val shuffle: MutableState<Boolean>,
    private val slideTransforms: MutableState<Map<Int, SlideTransform>>,
) : () -> Unit {
    override fun invoke() {
        // toInt truncates the interval, so 2.9 becomes 2; the arguments are positional and must
        // match the order of uploadSlideshow's parameters.
        viewModel.uploadSlideshow(
            context,
            selectedUris.value,
            interval.value.toInt(),
            effectiveTransition,
            shuffle.value,
            effectiveScaleUp,
            slideTransforms.value,
        )
    }
}
