/*
 * Lets the user write a short text for one friend and choose its size, text colour, background,
 * alignment, bold, shadow and card options. Every choice is held in remembered state on this
 * screen and handed, state objects and all, to SendTextClick for the send button. The friend list
 * is reloaded on entry, and until the friend is found only a loading line is drawn. A live preview
 * applies the chosen colours, size and weight. The view model's UI state disables the button while
 * loading and shows the outcome below it.
 */
package com.solletro.android.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.androidx.compose.koinViewModel

/**
 * Three sizes, with the middle one as the default below. The preview uses each option's spValue as
 * its font size.
 */
private val sizeOptions = listOf(SizeOption("Küçük", 14, 1), SizeOption("Orta", 18, 2), SizeOption("Büyük", 26, 3))
/**
 * Each colour is given twice: as hex text and as the same colour for Compose, which is the value
 * the preview draws with.
 */
private val textColors = listOf(
    ColorOption("Beyaz", "#FFFFFF", Color.White),
    ColorOption("Sarı", "#FFD600", Color(0xFFFFD600)),
    ColorOption("Kırmızı", "#FF3B30", Color(0xFFFF3B30)),
)
private val bgColors = listOf(
    ColorOption("Siyah", "#000000", Color.Black),
    ColorOption("Lacivert", "#0B1F4B", Color(0xFF0B1F4B)),
    ColorOption("Mor", "#4A148C", Color(0xFF4A148C)),
)

/** Writes a text for one friend's device with its size, colours, alignment and style, then sends it. */
@Composable
fun FriendTextDesignerScreen(
    navController: NavController,
    friendUserId: String = navArg("friendUserId"),
    viewModel: FriendViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val friends by viewModel.friends.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val friend = remember(friends, friendUserId) { friends.firstOrNull { it.friendUserId == friendUserId } }

    // These are remembered above the early return, so their values stay at the same places while
    // the loading line is shown and survive until the form appears.
    val messageText = remember { mutableStateOf("") }
    val selectedSize = remember { mutableStateOf(sizeOptions[1]) }
    val selectedTextColor = remember { mutableStateOf(textColors[0]) }
    val selectedBgColor = remember { mutableStateOf(bgColors[0]) }
    val align = remember { mutableStateOf("center") }
    val bold = remember { mutableStateOf(false) }
    val shadow = remember { mutableStateOf(false) }
    val card = remember { mutableStateOf(false) }

    // Runs once per friend id. The lookup above resolves as soon as the reloaded list contains
    // that id.
    LaunchedEffect(friendUserId) { viewModel.reloadFriendsBlocking() }

    if (friend == null) {
        Text("Arkadaş bilgileri yükleniyor...", color = appSecondaryText, modifier = Modifier.padding(16.dp))
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(AppStrings.get("send_text"), color = appPrimaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // A change that would exceed 240 characters is dropped whole. For example, pasting 300
        // characters into an empty field leaves it empty rather than cutting the text to 240.
        OutlinedTextField(
            value = messageText.value,
            onValueChange = { if (it.length <= 240) messageText.value = it },
            label = { Text("Mesaj") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Preview in the chosen colours.
        Text(
            messageText.value,
            color = selectedTextColor.value.compose,
            fontSize = selectedSize.value.spValue.sp,
            fontWeight = if (bold.value) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.fillMaxWidth().background(selectedBgColor.value.compose, RoundedCornerShape(8.dp)).padding(12.dp),
        )
        Chips(sizeOptions, selectedSize) { it.label }
        Chips(textColors, selectedTextColor) { it.label }
        Chips(bgColors, selectedBgColor) { it.label }
        // Alignment is stored as one of these three strings and starts at "center".
        Chips(listOf("left", "center", "right"), align) { it }
        Toggle("Kalın", bold)
        Toggle("Gölge", shadow)
        Toggle("Kart", card)
        // Disabled while the view model reports Loading, so repeated presses cannot start another
        // send during that time.
        Button(
            onClick = SendTextClick(context, viewModel, friend, messageText, selectedSize, selectedTextColor, selectedBgColor, align, bold, shadow, card),
            enabled = uiState !is FriendUiState.Loading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = appAccent),
            content = { SendButtonContent(uiState is FriendUiState.Loading, friend).invoke(this) },
        )
        // Shows the view model's latest Success or Error message; any other state adds nothing.
        when (val state = uiState) {
            is FriendUiState.Success -> Text(state.message, color = appPrimaryText)
            is FriendUiState.Error -> Text(state.message, color = appAccentRed)
            else -> {}
        }
    }
}

/**
 * Draws one chip per option and marks the one equal to the current value, using ==. Choosing a
 * chip writes that option into the caller's state, which is what the rest of the screen reads.
 */
@Composable
private fun <T> Chips(options: List<T>, selected: MutableState<T>, label: (T) -> String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = selected.value == option, onClick = { selected.value = option }, label = { Text(label(option)) })
        }
    }
}

/**
 * A labelled switch bound directly to the caller's state, so flipping it changes the value that is
 * later sent.
 */
@Composable
private fun Toggle(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = appPrimaryText, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}
