/*
 * Wraps viewModel as a no-argument callback that forwards each invocation to
 * removeSelectedElement.
 */
package com.solletro.android.features.gifstudio

@kotlin.Suppress(names = ["FunctionName"])
@kotlin.jvm.JvmInline
internal value class RemoveSelectedElementLambda(
  public val viewModel: GifStudioViewModel,
) : () -> Unit {
  public override fun invoke() {
    viewModel.removeSelectedElement()
  }
}
