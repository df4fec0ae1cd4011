package com.solletro.android.friends

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solletro.android.locale.AppStrings
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.compose.koinInject

/** QR text for adding me directly by my 5-digit code, read back by [parseFriendQr]. */
fun buildFriendDirectAddQr(myUserId: String, myDisplayName: String): String =
    Uri.Builder().scheme("pucks").authority("friend-add")
        .appendQueryParameter("code", myUserId)
        .appendQueryParameter("name", myDisplayName)
        .build().toString()

/** What a scanned or pasted friend QR/link holds: an invite code or a direct-add friend code. */
sealed class FriendQr {
    data class Invite(val code: String) : FriendQr()
    data class DirectAdd(val friendCode: String) : FriendQr()
}

/** Reads an invite deep link, a direct-add QR, a raw invite code or a raw 5-digit code. */
fun parseFriendQr(text: String): FriendQr? {
    val t = text.trim()
    if (t.startsWith("pucks://")) {
        val uri = Uri.parse(t)
        val code = uri.getQueryParameter("code").orEmpty()
        if (code.isBlank()) return null
        return when (uri.host) {
            "friend-invite" -> FriendQr.Invite(code)
            "friend-add" -> FriendQr.DirectAdd(code)
            else -> null
        }
    }
    if (t.startsWith("inv_")) return FriendQr.Invite(t)
    if (t.length == 5 && t.all { it in '0'..'9' }) return FriendQr.DirectAdd(t)
    return null
}

/** Black-on-white QR code bitmap of [text]. */
fun createQrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** The created invite: its deep link, a share button and a button to drop it. */
@Composable
fun InviteLinkDisplay(inviteLink: String, onClearInvite: () -> Unit, context: Context) {
    val repository = koinInject<FriendRepository>()
    val prefs = koinInject<AppPreferences>()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Text(repository.buildInviteDeepLink(inviteLink), color = appPrimaryText, fontSize = 13.sp)
        Text(inviteLink, color = appSecondaryText, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, repository.buildInviteShareText(inviteLink, prefs.friendDisplayName ?: ""))
                    }
                    context.startActivity(Intent.createChooser(share, AppStrings.get("share_invite_link")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                shape = RoundedCornerShape(12.dp),
            ) { Text(AppStrings.get("share_invite_link")) }
            TextButton(onClick = onClearInvite) { Text("Temizle", color = appSecondaryText) }
        }
    }
}

/** An argument of the nav destination this screen is composed in ("" when absent). */
@Composable
internal fun navArg(name: String): String =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString(name).orEmpty()
