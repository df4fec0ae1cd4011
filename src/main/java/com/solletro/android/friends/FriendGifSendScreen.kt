/*
 * Lets the user choose one of three ways to send a GIF to one friend: open the catalog route, open
 * the studio route, or pick a GIF from device storage and pass it to the upload route. On entry,
 * FriendGifSendScreen starts a reload of the friend list through FriendViewModel. It finds the
 * friend by id and shows a spinner until the reload's callback has fired and friendsLoading is
 * false. It watches the view model's uiState to show the result in a toast, reset the state to
 * Idle, and go back on success. GifActionCard draws the clickable card used for each option.
 */
package com.solletro.android.friends

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import java.net.URLEncoder
import org.koin.androidx.compose.koinViewModel

/**
 * friendUserId is matched against each entry's friendUserId in the view model's friend list, and
 * it is also URL-encoded into every route this screen opens.
 */
@Composable
fun FriendGifSendScreen(
    navController: NavController,
    friendUserId: String,
    viewModel: FriendViewModel = koinViewModel(),
) {
    val friends by viewModel.friends.collectAsState()
    val friendsLoading by viewModel.friendsLoading.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Tracks whether this screen's own reload has reported back. Without it, a friend list that is
    // empty or stale, with friendsLoading already false, would briefly show "not found" before the
    // reload starts.
    val initialLoadDone = remember { mutableStateOf(false) }

    // Recomputed only when the list or the id changes. It is null when no entry matches, which the
    // content below treats as not found once loading is over.
    val friend = remember(friends, friendUserId) {
        friends.firstOrNull { it.friendUserId == friendUserId }
    }

    val context = LocalContext.current
    val gifLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // getType can return null for an unknown type. orEmpty turns that into an empty string, so
        // the check below rejects it.
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // The picker is launched with a GIF filter, but the returned content can still be another
        // type, so the type is checked again here before navigating.
        if (mimeType != "image/gif") {
            Toast.makeText(context, "Lütfen GIF dosyası seçin", Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        val encodedUri = URLEncoder.encode(uri.toString(), "UTF-8")
        val encodedFriendId = URLEncoder.encode(friendUserId, "UTF-8")
        navController.navigate("upload?mode=gif&friendUserId=$encodedFriendId&mediaUri=$encodedUri")
    }

    // Keyed on the id, so opening the screen for a different friend clears the flag and shows the
    // spinner again until the new reload's callback sets it.
    LaunchedEffect(friendUserId) {
        initialLoadDone.value = false
        viewModel.reloadFriendsBlocking {
            initialLoadDone.value = true
        }
    }

    // Runs on every change of uiState. Setting Idle right after the toast stops the same message
    // from being handled twice. Success leaves the screen, while Error stays so the user can pick
    // another option.
    LaunchedEffect(uiState) {
        when (val state = uiState) {
            is FriendUiState.Success -> {
                Toast.makeText(context, state.message, Toast.LENGTH_LONG).show()
                viewModel.setUiState(FriendUiState.Idle)
                navController.popBackStack()
            }
            is FriendUiState.Error -> {
                Toast.makeText(context, state.message, Toast.LENGTH_LONG).show()
                viewModel.setUiState(FriendUiState.Idle)
            }
            else -> {}
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Arkadaşa GIF Gönder", fontWeight = FontWeight.Bold, color = appPrimaryText) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = appPrimaryText)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = appBackground)
            )
        },
        containerColor = appBackground
    ) { padding ->
        if (friendsLoading || !initialLoadDone.value) {
            // The spinner is shown while either the view model reports loading or this screen's
            // reload has not finished.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = appAccent)
                    Spacer(Modifier.height(12.dp))
                    Text("Arkadaş bilgileri yükleniyor...", color = appSecondaryText)
                }
            }
            // Returning from the content lambda skips the friend lookup and the option cards for
            // this composition.
            return@Scaffold
        }

        // Reached only after loading has finished, so a null here means the id is not in the
        // reloaded list.
        if (friend == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Arkadaş bulunamadı", color = appSecondaryText)
            }
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "${friend.friendDisplayName} kullanıcısına göndermek istediğiniz GIF kaynağını seçin.",
                color = appSecondaryText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 24.dp)
            )

            // The progress text is shown above the cards, but the cards are still drawn and stay
            // clickable while a send is in progress.
            if (uiState is FriendUiState.Loading) {
                CircularProgressIndicator(color = appAccent)
                Spacer(Modifier.height(16.dp))
                Text("GIF gönderiliyor, lütfen bekleyin...", color = appSecondaryText, fontSize = 12.sp)
                Spacer(Modifier.height(24.dp))
            }

            // Opens the catalog with the encoded friend id as its only query parameter.
            GifActionCard(
                title = "GIF Market'ten Seç",
                description = "Trend olan binlerce eğlenceli GIF arasından en iyisini bulup gönderin.",
                icon = Icons.Default.ShoppingCart,
                onClick = {
                    navController.navigate(
                        "gif_catalog?friendUserId=${
                            java.net.URLEncoder.encode(friendUserId, "UTF-8")
                        }"
                    )
                }
            )

            Spacer(Modifier.height(16.dp))

            // Same pattern as the catalog card, using the gif_studio route.
            GifActionCard(
                title = "GIF Stüdyosu'nda Tasarla",
                description = "Kendi metinlerinizi, arka planlarınızı ekleyip özel GIF'inizi oluşturun.",
                icon = Icons.Default.Build,
                onClick = { navController.navigate("gif_studio?friendUserId=${java.net.URLEncoder.encode(friendUserId, "UTF-8")}") }
            )

            Spacer(Modifier.height(16.dp))

            // Starts the system content picker with a GIF MIME filter. The chosen Uri comes back
            // to the gifLauncher callback above, which checks it and opens the upload route.
            GifActionCard(
                title = "Telefondan GIF Yükle",
                description = "Galerinizde bulunan bir .gif dosyasını doğrudan gönderin.",
                icon = Icons.Default.AddCircle,
                onClick = {
                    gifLauncher.launch("image/gif")
                }
            )
        }
    }
}

/**
 * Stateless card that only reports taps through onClick. The caller decides what a tap does.
 */
@Composable
fun GifActionCard(
    title: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // clip comes before clickable, so the press ripple is cut to the same 16dp rounded shape the
    // card draws.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 48dp tile with a faint accent background (15% alpha) that centers the 24dp icon.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(appAccent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the title and description texts.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = appAccent)
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all width left after the icon and spacer, so long
            // descriptions wrap instead of pushing past the card edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = appPrimaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(description, color = appSecondaryText, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}
