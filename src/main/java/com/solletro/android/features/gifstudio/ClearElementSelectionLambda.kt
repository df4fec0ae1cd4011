/*
 * Wraps viewModel as a no-argument callback that clears the selection by passing null to
 * selectElement.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class ClearElementSelectionLambda(
  public val viewModel: GifStudioViewModel,
) : () -> Unit {
  public override fun invoke() {
    viewModel.selectElement(null)
  }
}
