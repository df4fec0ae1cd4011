/*
 * Wraps viewModel as an (Int) -> Unit callback that passes the given index straight to
 * selectElement.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class SelectElementLambda(
  public val viewModel: GifStudioViewModel,
) : (Int) -> Unit {
  public override fun invoke(index: Int) {
    viewModel.selectElement(index)
  }
}
