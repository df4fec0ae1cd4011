/*
 * Private shorthand that passes a bitmap to MuzikViewModel.optimizeThumbnail and returns its
 * result.
 */
package com.solletro.android.features.plugins

import android.graphics.Bitmap

private fun optimizedThumbnail(bitmap: Bitmap) = MuzikViewModel.optimizeThumbnail(bitmap)
