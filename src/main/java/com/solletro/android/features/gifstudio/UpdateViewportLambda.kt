/*
 * Wraps viewModel as a three-Float callback that passes dx, dy and scaleFactor unchanged, in that
 * order, to updateViewport.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class UpdateViewportLambda(
  public val viewModel: GifStudioViewModel,
) : (Float, Float, Float) -> Unit {
  public override fun invoke(
    dx: Float,
    dy: Float,
    scaleFactor: Float,
  ) {
    viewModel.updateViewport(dx, dy, scaleFactor)
  }
}
