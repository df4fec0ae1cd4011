/*
 * Click handler that stores the chosen loop-mode index in shared Compose state and, only for index
 * 2, also shows a short toast.
 */
package com.solletro.android.upload

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class GifLoopModeChoice(
    private val context: Context,
    private val gifLoopMode: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        gifLoopMode.value = idx
        if (idx == 2) {
            Toast.makeText(context, "PinPon modu deneyseldir.", Toast.LENGTH_SHORT).show()
        }
    }
}
