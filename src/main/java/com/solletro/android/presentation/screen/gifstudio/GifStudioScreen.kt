/*
 * Offers three ways into the GIF tools: opening the editor with no media, choosing a GIF through
 * the system content picker and opening the editor with it, or moving to the video converter. The
 * optional friend id from the navigation argument is passed along on both editor paths. The screen
 * keeps no state of its own besides the picker launcher.
 */
package com.solletro.android.presentation.screen.gifstudio

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.friends.navArg
import com.solletro.android.locale.AppStrings

/**
 * Entry of the GIF studio: design a new GIF (the editor with no media), start the editor from a
 * GIF on the phone, or turn a video into a GIF.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GifStudioScreen(
    onNavigateBack: () -> Unit,
    onNavigateToEditor: (Uri, String?) -> Unit,
    onNavigateToVideoToGif: () -> Unit,
    friendUserId: String = navArg("friendUserId"),
) {
    // A blank argument becomes null, so the editor gets either a real id or null and never an
    // empty string.
    val friendId = friendUserId.ifBlank { null }
    // GetContent gives null when the picker is closed without a choice, so navigation happens only
    // for a chosen file.
    val pickGif = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onNavigateToEditor(uri, friendId)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("gif_studio")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Uri.EMPTY goes in place of a file, which the KDoc describes as the editor with no
            // media; the receiver has to treat it that way.
            Button(onClick = { onNavigateToEditor(Uri.EMPTY, friendId) }, modifier = Modifier.fillMaxWidth()) {
                Text("Yeni GIF Tasarla")
            }
            // The MIME filter limits the picker to GIF files.
            Button(onClick = { pickGif.launch("image/gif") }, modifier = Modifier.fillMaxWidth()) {
                Text("Telefondan GIF Seç")
            }
            Button(onClick = onNavigateToVideoToGif, modifier = Modifier.fillMaxWidth()) {
                Text("Videodan GIF")
            }
        }
    }
}
