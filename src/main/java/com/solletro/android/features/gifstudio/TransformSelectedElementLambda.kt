/*
 * Wraps viewModel as a three-Float callback that passes dx, dy and zoom unchanged, in that order,
 * to transformSelectedElement.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class TransformSelectedElementLambda(
  public val viewModel: GifStudioViewModel,
) : (Float, Float, Float) -> Unit {
  public override fun invoke(
    dx: Float,
    dy: Float,
    zoom: Float,
  ) {
    viewModel.transformSelectedElement(dx, dy, zoom)
  }
}
