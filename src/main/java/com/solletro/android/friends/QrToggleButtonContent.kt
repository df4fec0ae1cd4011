/*
 * Draws the inside of the QR toggle button as a Row: an icon, an 8dp gap and a label. Both the
 * icon and the label are picked from showMyQr. Because the state is read during composition,
 * flipping it recomposes the button between its open and close forms.
 */
package com.solletro.android.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.QrToggleLabel(showMyQr: MutableState<Boolean>) = QrToggleButtonContent(showMyQr).invoke(this)

private class QrToggleButtonContent(
    private val showMyQr: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The text beside the icon carries the meaning, so the icon has a null contentDescription.
        Icon(
            imageVector = if (showMyQr.value) Icons.Default.Close else Icons.Default.QrCode,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(if (showMyQr.value) "QR Kapat" else "QR Kodum")
    }
}
