/*
 * Handles a send click as a function object that reads shared Compose state holders only when
 * invoked. It holds MutableState references rather than copied values, so edits made after it was
 * created are still picked up. A blank message stops it with a toast; otherwise it builds a
 * RemoteTextStyle and asks the view model to send the text to the friend.
 */
package com.solletro.android.friends

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.RemoteTextStyle
import kotlin.text.isBlank

internal class SendTextClick(
    private val context: Context,
    private val viewModel: FriendViewModel,
    private val friend: FriendEntry,
    private val messageText: MutableState<String>,
    private val selectedSize: MutableState<SizeOption>,
    private val selectedTextColor: MutableState<ColorOption>,
    private val selectedBgColor: MutableState<ColorOption>,
    private val align: MutableState<String>,
    private val bold: MutableState<Boolean>,
    private val shadow: MutableState<Boolean>,
    private val card: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // isBlank is true for empty and whitespace-only text, so "   " shows the toast and nothing
        // is sent.
        if (messageText.value.isBlank()) {
            Toast.makeText(context, "Mesaj boş olamaz", Toast.LENGTH_SHORT).show()
            return
        }
        // The arguments are positional, so their order must match RemoteTextStyle's constructor:
        // size, text colour hex, background hex, alignment, bold, shadow, card.
        val style = RemoteTextStyle(
            selectedSize.value.spValue,
            selectedTextColor.value.hex,
            selectedBgColor.value.hex,
            align.value,
            bold.value,
            shadow.value,
            card.value,
        )
        viewModel.sendText(friend, messageText.value, style)
    }
}
