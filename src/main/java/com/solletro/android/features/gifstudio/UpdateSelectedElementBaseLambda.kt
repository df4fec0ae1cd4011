/*
 * Wraps viewModel as a callback that takes a CustomClockElement-to-CustomClockElement transform
 * function and hands that function unchanged to updateSelectedElementBase.
 */
package com.solletro.android.features.gifstudio

import com.solletro.shared.data.model.CustomClockElement

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class UpdateSelectedElementBaseLambda(
  public val viewModel: GifStudioViewModel,
) : ((CustomClockElement) -> CustomClockElement) -> Unit {
  public override
      fun invoke(updateFn: (CustomClockElement) -> CustomClockElement) {
    viewModel.updateSelectedElementBase(updateFn)
  }
}
