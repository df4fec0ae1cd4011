/*
 * Draws the inside of a send button as a composable function object that takes a RowScope. While
 * loading, it shows a small white spinner with a "sending" label; otherwise, it shows a send icon
 * with a label naming the friend. Because isLoading is a constructor value, the button needs a new
 * instance when the loading state changes.
 */
package com.solletro.android.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SendButtonContent(
    private val isLoading: Boolean,
    private val friend: FriendEntry,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The loading branch drops the friend's name, so the button label does not depend on
        // friend while a send is in progress.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text("Gönderiliyor...", color = Color.White, fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Default.Send, null,
                modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            // The label is rebuilt from friendDisplayName on every recomposition of this branch.
            Text("${friend.friendDisplayName} kişisine Gönder",
                color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
