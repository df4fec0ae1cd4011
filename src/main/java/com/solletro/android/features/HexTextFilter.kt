/*
 * Handles new input for hexText by reducing it to at most six hex digits and storing the result.
 * It then hands the result to applyHex together with the shared hue, sat, bri and hexError states.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal class HexTextFilter(
    private val hexText: MutableState<String>,
    private val hue: MutableState<Float>,
    private val sat: MutableState<Float>,
    private val bri: MutableState<Float>,
    private val hexError: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Keep only hex digits, upper-cased, at most six of them
        val filtered = input
            .filter { it.isDigit() || it in 'A'..'F' || it in 'a'..'f' }
            .uppercase()
            .take(6)
        hexText.value = filtered
        // Input shorter than six digits is still passed on.
        applyHex(hue, sat, bri, hexError, filtered)
    }
}
