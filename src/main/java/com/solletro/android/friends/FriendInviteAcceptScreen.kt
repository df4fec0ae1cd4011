/*
 * Shows who sent an invite and lets the user accept it. The invite code arrives as the "code"
 * navigation argument. On first composition for a code, the screen asks the view model to load the
 * invite details. The card then reads those details together with the UI state, and any error
 * message is drawn under the card.
 */
package com.solletro.android.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.Screen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.koinViewModel

/** Opened by an invite link, a scanned invite QR or a pasted invite code: shows the sender, accepts. */
@Composable
fun FriendInviteAcceptScreen(
    navController: NavController,
    inviteCode: String = navArg("code"),
    // Opened over the friends screen, it accepts through that screen's view model, whose list then
    // holds the new friend when the user returns.
    viewModel: FriendViewModel = navController.previousBackStackEntry
        ?.takeIf { it.destination.route == Screen.Friends.route }
        ?.let { koinViewModel(viewModelStoreOwner = it) } ?: koinViewModel(),
) {
    // These are kept as State objects rather than plain values, so the card content below reads
    // the latest invite details and state each time it recomposes.
    val inviteInfo = viewModel.inviteInfo.collectAsState()
    val uiState = viewModel.uiState.collectAsState()

    // Keyed on the code, so loading runs once per code and runs again only if a different code
    // arrives. A blank code, which navArg returns when the argument is absent, loads nothing and
    // leaves the card with whatever the view model already holds.
    LaunchedEffect(inviteCode) {
        if (inviteCode.isNotBlank()) viewModel.loadInviteInfo(inviteCode)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = appSurface)) {
            with(FriendInviteAcceptCardContent(inviteInfo, uiState, viewModel, inviteCode, navController)) { invoke() }
        }
        (uiState.value as? FriendUiState.Error)?.let {
            // Only the Error state adds text here; every other state leaves the area under the
            // card empty.
            Text(it.message, color = appAccentRed, textAlign = TextAlign.Center)
        }
    }
}
