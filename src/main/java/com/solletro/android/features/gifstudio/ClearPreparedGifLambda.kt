/*
 * Wraps viewModel as a no-argument callback that forwards each invocation to clearPreparedGif.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class ClearPreparedGifLambda(
  public val viewModel: GifStudioViewModel,
) : () -> Unit {
  public override fun invoke() {
    viewModel.clearPreparedGif()
  }
}
