package com.solletro.android.stickers

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Sends to the friend if one is set, otherwise to the ESP.
@Composable
internal fun RowScope.StickerSendButtonContent(friendUserId: String?) {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // A null or blank friendUserId, whether empty or whitespace only, selects the ESP label. Any
        // other value selects the friend label.
        Text(if (!friendUserId.isNullOrBlank()) "Arkadaşa Gönder" else "ESP'ye Gönder")
}
