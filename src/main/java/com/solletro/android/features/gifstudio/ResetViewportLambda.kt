/*
 * Wraps viewModel as a no-argument callback that forwards each invocation to resetViewport.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class ResetViewportLambda(
  public val viewModel: GifStudioViewModel,
) : () -> Unit {
  public override fun invoke() {
    viewModel.resetViewport()
  }
}
