/*
 * Hands each scanned text to parseFriendQr and acts on the result. An invite opens the accept
 * screen. A direct-add code adds the friend and closes the scanner. Anything else shows a short
 * message and leaves the scanner open.
 */
package com.solletro.android.friends

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.solletro.android.QRCodeScanner
import java.net.URLEncoder
import org.koin.androidx.compose.koinViewModel

/** Scans a friend's invite QR (opens the accept screen) or direct-add QR (adds them by code). */
@Composable
fun FriendQrScannerScreen(navController: NavController, viewModel: FriendViewModel = koinViewModel()) {
    val context = LocalContext.current
    QRCodeScanner { text ->
        when (val qr = parseFriendQr(text)) {
            is FriendQr.Invite -> navController.navigate("friend_invite_accept?code=${URLEncoder.encode(qr.code, "UTF-8")}") {
                // Removes the scanner itself from the back stack, so pressing back on the accept
                // screen does not return to scanning.
                popUpTo("friend_qr_scanner") { inclusive = true }
            }
            is FriendQr.DirectAdd -> {
                viewModel.addFriendDirectly(qr.friendCode)
                navController.popBackStack()
            }
            null -> Toast.makeText(context, "Bu bir arkadaş QR kodu değil", Toast.LENGTH_SHORT).show()
        }
    }
}
