/*
 * Shows a QR code inside an AnimatedVisibility block. It encodes the invite link when one is
 * present, and otherwise a direct-add payload built from this user's id and display name.
 * FriendAddQrContent builds the private class and invokes it with the current scope, so callers
 * only supply the three values. The bitmap is cached for each encoded string. The caption under it
 * is chosen with the same test that picks the content.
 */
package com.solletro.android.friends

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.appSecondaryText

/** The QR under the "QR Kodum" toggle: the invite link when there is one, otherwise my code. */
@Composable
internal fun AnimatedVisibilityScope.FriendAddQrContent(inviteLink: String?, myUserId: String, myDisplayName: String) =
    InviteQrContent(inviteLink, myUserId, myDisplayName).invoke(this)

private class InviteQrContent(
    private val inviteLink: String?,
    private val myUserId: String,
    private val myDisplayName: String,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // A null link, an empty link and a whitespace-only link all count as no link and fall back
        // to the direct-add code.
        val hasLink = !inviteLink.isNullOrBlank()

        Column(
            Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without an invite link, fall back to a direct-add code for this user
            val qrContent = if (hasLink) inviteLink
                else buildFriendDirectAddQr(myUserId, myDisplayName)
            // Keyed on qrContent, so the bitmap is regenerated only when the encoded string
            // changes, not on every recomposition.
            val qrBitmap = remember(qrContent) { createQrBitmap(qrContent) }
            // The white, clipped 260dp box with 12dp inner padding keeps a white margin around the
            // code whatever the surrounding background is.
            Box(
                Modifier
                    .size(260.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "Arkadaş QR kodu",
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.height(8.dp))
            // Uses the same hasLink flag as the QR content, so the caption always matches the kind
            // of data that is encoded.
            Text(
                if (hasLink) "Davet Linki QR Kodu" else "Hızlı Ekleme QR Kodu",
                color = appSecondaryText,
                fontSize = 11.sp
            )
        }
    }
}
