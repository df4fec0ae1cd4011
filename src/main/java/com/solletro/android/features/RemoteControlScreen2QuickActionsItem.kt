/*
 * Lays out the quick action row for a lazy list item. Each card is wired to an action object that
 * sends a remote command, writes a new value into the shared runtime state and calls
 * refreshStatsSoon. All three actions get the same view model, state holder and scope that this
 * class holds. A tap on any card therefore changes the value every reader of runtimeState sees.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

internal class RemoteControlScreen2QuickActionsItem(
    val viewModel: DeviceViewModel,
    val runtimeState: MutableState<RemoteRuntimeState>,
    val scope: CoroutineScope,
) {
    // Row of three equally weighted quick action cards: home, menu and game menu.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The padding comes after fillMaxWidth, so the cards share the full width minus 32 dp of
        // padding and two 12 dp gaps. On a 360 dp item, each card is (360 − 32 − 24) / 3, about
        // 101.3 dp wide. Top alignment keeps cards of unequal height aligned at their top edges.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The home card leaves the local state at MODE_CLOCK. A new action object is created
            // on each recomposition.
            QuickActionCard(
                Icons.Default.Home,
                "Ana Ekran",
                appAccent,
                Modifier.weight(1f),
                RemoteControlScreen2GoHomeAction(viewModel, runtimeState, scope),
            )
            // The menu card maps to MODE_MAIN_MENU through the open_menu command.
            QuickActionCard(
                Icons.Default.Menu,
                "Menü",
                appAccentOrange,
                Modifier.weight(1f),
                RemoteControlScreen2OpenMenuAction(viewModel, runtimeState, scope),
            )
            // The game menu card maps to MODE_GAME_MENU through the open_game_menu command.
            QuickActionCard(
                Icons.Default.SportsEsports,
                "Oyun Menü",
                appAccentPurple,
                Modifier.weight(1f),
                RemoteControlScreen2OpenGameMenuAction(viewModel, runtimeState, scope),
            )
        }
    }
}
