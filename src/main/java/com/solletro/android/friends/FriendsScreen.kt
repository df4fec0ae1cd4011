/*
 * Composes the main friends screen from view model flows: my code and editable name, the
 * add-friend card, a shared status line, an incompatible-message notice, inbox controls and one
 * card per friend. Actions call the view model directly or navigate to the scanner, invite-accept
 * and send-hub routes. Pasted invite text is run through parseFriendQr and then opens the accept
 * screen, adds by code or sets an error. Each friend card can also change what that friend may
 * send, always passing all four permission flags.
 */
package com.solletro.android.friends

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import java.net.URLEncoder
import org.koin.androidx.compose.koinViewModel

/** Friends: my profile and code, adding friends (code, invite, QR), the friend list and the inbox. */
@Composable
fun FriendsScreen(navController: NavController, viewModel: FriendViewModel = koinViewModel()) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val friends by viewModel.friends.collectAsState()
    val photos by viewModel.friendPhotos.collectAsState()
    val myUserId by viewModel.myUserId.collectAsState()
    val myDisplayName by viewModel.myDisplayName.collectAsState()
    val inviteLink by viewModel.inviteLink.collectAsState()
    val lastCheck by viewModel.lastInboxCheckText.collectAsState()
    val sendAsLetter by viewModel.sendAsLetter.collectAsState()
    val incompatible by viewModel.incompatibleMessage.collectAsState()
    // Keyed on the stored name, so whenever the view model publishes a new name the field resets
    // to it and any unsaved typing is lost.
    val nameInput = remember(myDisplayName) { mutableStateOf(myDisplayName) }
    val manualInvite = remember { mutableStateOf("") }
    // Starts expanded; the header button's handler receives this state to change it.
    val addExpanded = remember { mutableStateOf(true) }
    // Loading disables saving the profile and is also passed to the add-friend card.
    val isLoading = uiState is FriendUiState.Loading

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(AppStrings.get("friends_remote_media"), color = appPrimaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // My profile: display name and the permanent 5-digit code others add me by.
        Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${AppStrings.get("permanent_friend_code")}: $myUserId", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = nameInput.value,
                    onValueChange = { nameInput.value = it },
                    label = { Text("Görünen ad") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Saves the field's current text together with my code; nothing on this screen
                // trims or checks the text first.
                TextButton(onClick = { viewModel.saveProfile(nameInput.value, myUserId) }, enabled = !isLoading) {
                    Text("Profili Kaydet")
                }
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
            TextButton(onClick = FriendAddExpandToggle(addExpanded)) { Text("Arkadaş Ekle") }
            AnimatedVisibility(visible = addExpanded.value) {
                FriendAddCollapsedCardContent(
                    inviteLink = inviteLink,
                    isLoading = isLoading,
                    onCreateInvite = viewModel::createInvite,
                    onClearInvite = viewModel::clearInviteLink,
                    context = context,
                    onAddByCode = viewModel::addFriendDirectly,
                    onOpenQrScanner = { navController.navigate("friend_qr_scanner") },
                    myUserId = myUserId,
                    myDisplayName = myDisplayName,
                    manualInviteInput = manualInvite.value,
                    onManualInviteChange = { manualInvite.value = it },
                    onAcceptInvite = {
                        when (val qr = parseFriendQr(manualInvite.value)) {
                            is FriendQr.Invite ->
                                navController.navigate("friend_invite_accept?code=${URLEncoder.encode(qr.code, "UTF-8")}")
                            is FriendQr.DirectAdd -> viewModel.addFriendDirectly(qr.friendCode)
                            // Text matching none of parseFriendQr's forms lands here, for example
                            // "1234" (only four digits) or "abc". The error then appears in the
                            // status line below the card.
                            null -> viewModel.setUiState(FriendUiState.Error("Geçersiz davet linki veya kodu"))
                        }
                    },
                )(this)
            }
        }

        // One status line shared by every action on this screen; only Success and Error add text.
        when (val state = uiState) {
            is FriendUiState.Success -> Text(state.message, color = appPrimaryText)
            is FriendUiState.Error -> Text(state.message, color = appAccentRed)
            else -> {}
        }
        // Shown while the view model holds such a message. The sender's display name fills the
        // placeholder of the localized text, and the button clears the message through the view
        // model.
        incompatible?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(AppStrings.get("friend_incompatible_message").format(msg.fromDisplayName), color = appAccentRed, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::dismissIncompatibleMessage) { Text("Tamam") }
            }
        }

        // Inbox: messages friends sent me go to my device.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mektup olarak gönder", color = appPrimaryText, modifier = Modifier.weight(1f))
            // The switch both shows and writes the view model's flag; this screen keeps no copy of
            // it.
            Switch(checked = sendAsLetter, onCheckedChange = viewModel::setSendAsLetter)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Until the view model provides a check-time text, the localized label is shown in its
            // place.
            Text(lastCheck.ifBlank { AppStrings.get("last_inbox_check") }, color = appSecondaryText, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.checkInboxNow() }) { Text(AppStrings.get("check_now")) }
        }

        // Cards follow list order. A friend with no entry in the photo map gets null and is drawn
        // without an avatar.
        friends.forEach { friend ->
            FriendRow(friend, photos[friend.friendUserId], navController, viewModel)
        }
    }
}

/**
 * One friend card: an optional avatar, the name and id, actions for that friend, and, when opened,
 * switches for what the friend may send me.
 */
@Composable
private fun FriendRow(friend: FriendEntry, photoUrl: String?, navController: NavController, viewModel: FriendViewModel) {
    // Local to this card and never saved; the switches start hidden.
    val showPermissions = remember { mutableStateOf(false) }
    // The switches show this snapshot of the entry and change only when the view model publishes
    // an updated entry.
    val p = friend.incomingPermissions
    Card(colors = CardDefaults.cardColors(containerColor = appSurface), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!photoUrl.isNullOrBlank()) {
                    AsyncImage(model = photoUrl, contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape))
                }
                Column(Modifier.weight(1f)) {
                    Text(friend.friendDisplayName, color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                    Text("ID: ${friend.friendUserId}", color = appSecondaryText, fontSize = 11.sp)
                }
            }
            Row {
                // The id is URL-encoded because it goes into the send hub's query string.
                TextButton(onClick = {
                    navController.navigate("friend_send_hub?friendUserId=${URLEncoder.encode(friend.friendUserId, "UTF-8")}")
                }) { Text(AppStrings.get("send_something")) }
                TextButton(onClick = { showPermissions.value = !showPermissions.value }) { Text(AppStrings.get("friend_permissions")) }
                // Removes the friend at once, with no confirmation step first.
                TextButton(onClick = { viewModel.removeFriend(friend) }) { Text("Kaldır", color = appAccentRed) }
            }
            // What this friend may send me; the switches change my entry for them.
            if (showPermissions.value) {
                // Each switch sends all four flags with only its own replaced. For example, with
                // gif and image on, turning sticker on sends (true, true, true, false).
                PermissionSwitch(AppStrings.get("allow_gif"), p.allowGif) { viewModel.updateFriendPermissions(friend, it, p.allowImage, p.allowSticker, p.allowText) }
                PermissionSwitch(AppStrings.get("allow_image"), p.allowImage) { viewModel.updateFriendPermissions(friend, p.allowGif, it, p.allowSticker, p.allowText) }
                PermissionSwitch(AppStrings.get("allow_sticker"), p.allowSticker) { viewModel.updateFriendPermissions(friend, p.allowGif, p.allowImage, it, p.allowText) }
                PermissionSwitch(AppStrings.get("allow_text"), p.allowText) { viewModel.updateFriendPermissions(friend, p.allowGif, p.allowImage, p.allowSticker, it) }
            }
        }
    }
}

/**
 * A labelled switch whose state lives in the caller; it only reports the new value through
 * onChange.
 */
@Composable
private fun PermissionSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = appPrimaryText, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
