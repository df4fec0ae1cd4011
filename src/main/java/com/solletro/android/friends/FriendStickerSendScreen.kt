/*
 * Shows a screen for sending a sticker to one friend, looked up by friendUserId in the friend list
 * that FriendViewModel exposes. When the screen enters composition, and whenever friendUserId
 * changes, it clears a local readiness flag and asks the view model to reload friends. The flag
 * turns true again when the reload's callback fires. The body shows one of three states: a spinner
 * while the view model reports loading or the flag is false, a not-found message when no entry
 * matches the id, or the send panel. The send button navigates to the stickers route and passes
 * the same id as a query parameter.
 */
package com.solletro.android.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.androidx.compose.koinViewModel

@Composable
fun FriendStickerSendScreen(
    navController: NavController,
    friendUserId: String,
    friendViewModel: FriendViewModel = koinViewModel(),
) {
    // The list is collected as Compose state, so each new emission triggers recomposition and can
    // rerun the lookup below.
    val friends by friendViewModel.friends.collectAsState()
    val friendsLoading by friendViewModel.friendsLoading.collectAsState()
    // The flag survives recomposition but not the screen leaving composition. It starts false so
    // the first frame shows the spinner instead of a not-found message built from a stale list.
    val initialLoadDone = remember { mutableStateOf(false) }

    // The lookup is keyed on both the list and the id, so it reruns only when either changes. It
    // yields null on an empty list or when nothing matches. If several entries share the id, the
    // first one wins.
    val friend = remember(friends, friendUserId) {
        friends.firstOrNull { it.friendUserId == friendUserId }
    }

    // The loading state stays visible until the reload reports completion via its callback.
    LaunchedEffect(friendUserId) {
        // This reset is needed because the effect restarts when friendUserId changes while the
        // remembered flag still holds true. Without it, a not-found message or the previous
        // friend's panel could appear before the new reload finishes.
        initialLoadDone.value = false
        // The callback is the only place that sets the flag to true, so if it never fires the
        // spinner stays on screen.
        friendViewModel.reloadFriendsBlocking {
            initialLoadDone.value = true
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = "Sticker Gönder",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = appPrimaryText,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Popping the back stack removes this entry and returns to the screen that
                        // pushed it.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Geri",
                            tint = appPrimaryText,
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = appBackground),
            )
        },
        containerColor = appBackground,
    ) { innerPadding ->
        if (friendsLoading || !initialLoadDone.value) {
            // The screen leaves this branch only when friendsLoading is false and the flag is
            // true. For example, if loading is already false but the callback is still pending,
            // the spinner keeps showing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    CircularProgressIndicator(color = appAccent)
                    Spacer(Modifier.height(12.dp))
                    Text(text = "Arkadaş bilgileri yükleniyor...", color = appSecondaryText)
                }
            }
        } else if (friend == null) {
            // This branch is reached only after the reload has completed, so an id that is missing
            // from the fresh list is treated as not found.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "Arkadaş bulunamadı", color = appSecondaryText)
            }
        } else {
            // innerPadding is applied before verticalScroll so the content stays clear of the top
            // bar, while the inner 16.dp padding scrolls along with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Here friend is smart-cast to non-null, so its display name can be read directly.
                Text(
                    text = "${friend.friendDisplayName} kullanıcısına bir sticker gönderin.",
                    fontSize = 14.sp,
                    color = appSecondaryText,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp),
                )

                Spacer(Modifier.height(40.dp))

                Icon(
                    imageVector = Icons.Default.EmojiEmotions,
                    contentDescription = null,
                    tint = appAccentOrange.copy(alpha = 0.4f),
                    modifier = Modifier.size(120.dp),
                )

                Spacer(Modifier.height(40.dp))

                // The route interpolates friendUserId as it stands. Navigation resolves it only if
                // a destination declares a matching stickers pattern with a friendUserId query
                // argument.
                Button(
                    onClick = { navController.navigate("stickers?friendUserId=$friendUserId") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentOrange),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // Button content is laid out in a row, so the label, spacer and badge sit side
                    // by side.
                    Text(
                        text = "Gönder",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The badge's 25% white fill lets the orange button color show through behind
                    // the small label.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = Color.White.copy(alpha = 0.25f),
                    ) {
                        Text(
                            text = "yakında",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                // The note below the button uses the same orange at 7% alpha, which keeps it
                // visually subordinate to the button.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = appAccentOrange.copy(alpha = 0.07f),
                ) {
                    Text(
                        text = "Sticker gönderim akışı yakında aktif olacak.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        fontSize = 13.sp,
                        color = appSecondaryText,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
