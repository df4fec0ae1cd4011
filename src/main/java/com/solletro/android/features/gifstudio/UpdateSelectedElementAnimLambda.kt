/*
 * Wraps viewModel as a callback that passes the chosen GifAnimationType unchanged to
 * updateSelectedElementAnim.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class UpdateSelectedElementAnimLambda(
  public val viewModel: GifStudioViewModel,
) : (GifAnimationType) -> Unit {
  public override fun invoke(animType: GifAnimationType) {
    viewModel.updateSelectedElementAnim(animType)
  }
}
