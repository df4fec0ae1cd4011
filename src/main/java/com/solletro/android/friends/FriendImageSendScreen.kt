/*
 * Lets the user send one photo to one friend. It reloads the friend list from FriendViewModel and
 * waits until the friend with the given id is found before showing any controls. A photo picked
 * through GetContent is decoded and shrunk by loadScaled to fit 240 px on its longer side. The
 * send button turns it into JPEG bytes with toJpeg and passes them with the friend to sendImage.
 * The view model's uiState then disables the button while loading and shows the success or error
 * text.
 */
package com.solletro.android.friends

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import java.io.ByteArrayOutputStream
import org.koin.androidx.compose.koinViewModel

/** Picks a photo, fits it to the device screen as JPEG and sends it to one friend. */
@Composable
fun FriendImageSendScreen(
    navController: NavController,
    friendUserId: String = navArg("friendUserId"),
    viewModel: FriendViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val friends by viewModel.friends.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Recomputed whenever the friend list or the id changes; it stays null until a reload brings
    // the friend in.
    val friend = remember(friends, friendUserId) { friends.firstOrNull { it.friendUserId == friendUserId } }
    // The scaled photo lives only in composition memory and is lost when the screen leaves it.
    val picked = remember { mutableStateOf<Bitmap?>(null) }
    // A cancelled pick returns null and keeps the photo already chosen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) picked.value = loadScaled(context, uri)
    }

    // Reloads each time the friend id changes; until then the screen shows only the loading line.
    LaunchedEffect(friendUserId) { viewModel.reloadFriendsBlocking() }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(AppStrings.get("send_image"), color = appPrimaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (friend == null) {
            Text("Arkadaş bilgileri yükleniyor...", color = appSecondaryText)
            // Leaves the Column early, so there is no picker or send button without a resolved
            // friend.
            return@Column
        }
        picked.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp)) }
        OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text("Galeriden Seç") }
        // JPEG encoding happens at tap time. The button stays disabled until a photo is picked and
        // while a send is loading.
        Button(
            onClick = { picked.value?.let { viewModel.sendImage(friend, toJpeg(it)) } },
            enabled = picked.value != null && uiState !is FriendUiState.Loading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = { SendButtonContent(uiState is FriendUiState.Loading, friend).invoke(this) },
        )
        when (val state = uiState) {
            is FriendUiState.Success -> Text(state.message, color = appPrimaryText)
            is FriendUiState.Error -> Text(state.message, color = appAccentRed)
            else -> {}
        }
    }
}

/** The picked photo scaled to fit the 240 px device screen. */
private fun loadScaled(context: Context, uri: Uri): Bitmap? {
    // Returns null when the stream cannot be opened or the data does not decode as an image.
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // Scales the longer side to 240 px; for example, 1200x800 gives 240 / 1200 = 0.2, so the photo
    // becomes 240x160.
    val scale = 240f / maxOf(source.width, source.height)
    // Images already within 240 px are returned unchanged, never enlarged.
    if (scale >= 1f) return source
    // coerceAtLeast(1) keeps a very thin side from reaching zero: 4800x10 at scale 0.05 would give
    // a height of 0, and it becomes 1.
    return Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
}

/**
 * Encodes the scaled bitmap as JPEG at quality 85 into memory.
 */
private fun toJpeg(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
