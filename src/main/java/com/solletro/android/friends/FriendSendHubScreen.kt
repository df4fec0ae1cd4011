/*
 * Lists the four kinds of message that can be sent to one friend, each button opening that kind's
 * sender screen for this friend. The friend is looked up by id in the view model's friend list.
 * Once found, that friend's receiver permissions are loaded, and a kind is marked when the
 * permissions explicitly say it is not allowed.
 */
package com.solletro.android.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import java.net.URLEncoder
import org.koin.androidx.compose.koinViewModel

/** What to send to one friend: GIF, image, sticker or text, each marked when the friend does not allow it yet. */
@Composable
fun FriendSendHubScreen(
    navController: NavController,
    friendUserId: String = navArg("friendUserId"),
    viewModel: FriendViewModel = koinViewModel(),
) {
    val friends by viewModel.friends.collectAsState()
    val permissions by viewModel.receiverPermissions.collectAsState()
    // Recomputed only when the list or the id changes. The value is null until the friend appears
    // in the list; meanwhile the raw id is shown as the name below.
    val friend = remember(friends, friendUserId) { friends.firstOrNull { it.friendUserId == friendUserId } }

    // Keyed on the found entry, so permissions reload whenever the list yields a different entry
    // for this friend. Nothing is loaded while the friend is missing.
    LaunchedEffect(friend) {
        friend?.let { viewModel.loadReceiverPermissions(it) }
    }

    // Encoded because the id goes into a query string. For example, a space becomes "+" and "&"
    // becomes "%26", so the value cannot split the route.
    val id = URLEncoder.encode(friendUserId, "UTF-8")
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(AppStrings.get("send_something"), color = appPrimaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(friend?.friendDisplayName ?: friendUserId, color = appSecondaryText)
        // Each triple holds a string key, a destination route and a permission flag. The buttons
        // stay enabled whatever the flag says; the flag only adds the note under its button.
        listOf(
            Triple("send_gif", "friend_gif_send", permissions?.allowGif),
            Triple("send_image", "friend_image_send", permissions?.allowImage),
            Triple("send_sticker", "friend_sticker_send", permissions?.allowSticker),
            Triple("send_text", "friend_text_designer", permissions?.allowText),
        ).forEach { (label, route, allowed) ->
            Button(
                onClick = { navController.navigate("$route?friendUserId=$id") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text(AppStrings.get(label)) }
            // The receiver's own switch decides; null means not read yet.
            if (allowed == false) Text(AppStrings.get("not_allowed_yet"), color = appSecondaryText, fontSize = 12.sp)
        }
    }
}
