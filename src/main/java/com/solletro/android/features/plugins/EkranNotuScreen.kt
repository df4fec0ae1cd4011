/*
 * Builds a Compose form for composing a screen note and sending it, with a square live preview at
 * the top. All shown values come from the view model's state flow, and every control forwards its
 * edit to a view model handler instead of keeping local state. Because of this, the preview and
 * the controls redraw together whenever the state changes. The send button calls save and switches
 * its content between sending, success and idle from the state flags. Back navigation uses an
 * optional override callback and otherwise pops the navigation back stack.
 */
package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.androidx.compose.koinViewModel

const val EKRAN_NOTU_FIT_MAX_LEN = 180

// Style bits of the note, as the chips below toggle them; the preview shows the shadow bit as italics.
const val EKRAN_NOTU_STYLE_BOLD = 1
/**
 * Each style value is a distinct power of two, so any mix fits in one Int mask. For example, bold
 * plus underline is 1 or 4 = 5, and 5 and 4 is nonzero, so underline reads as set.
 */
const val EKRAN_NOTU_STYLE_STRIKETHROUGH = 2
const val EKRAN_NOTU_STYLE_UNDERLINE = 4
const val EKRAN_NOTU_STYLE_ITALIC = 8

/**
 * Fifteen text colors, shown as a row of the first 8 and a row of the remaining 7. The selection
 * ring is chosen by Color equality with state.textColor, so a state color outside this list rings
 * no swatch.
 */
private val NOTE_TEXT_COLORS = listOf(
    Color.White,
    Color.Red,
    Color.Green,
    Color.Blue,
    Color.Yellow,
    Color(0xFFFF6B00),
    Color(0xFF9C27B0),
    Color(0xFF4ECCA3),
    Color(0xFFFF69B4),
    Color(0xFF00BCD4),
    Color(0xFFCDDC39),
    Color(0xFFFF9800),
    Color.Black,
    Color.DarkGray,
    Color.LightGray
)

/**
 * Seven background colors, shown in one row; like the text swatches, the ringed one is the entry
 * equal to state.bgColor.
 */
private val NOTE_BG_COLORS = listOf(
    Color.Black,
    Color(0xFF0D1B2A),
    Color(0xFF1A1A2E),
    Color.DarkGray,
    Color(0xFF2D1B00),
    Color(0xFF001A00),
    Color.White
)

/**
 * CenterAlignedTopAppBar is an experimental Material3 API, so the opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EkranNotuScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: EkranNotuViewModel = koinViewModel()
) {
    // collectAsState turns the flow into Compose state, so each new emission recomposes this
    // screen with the latest values.
    val state by viewModel.state.collectAsState()

    // The back handler is composed only when an override exists, so system back reaches the
    // callback only in that case. The toolbar arrow uses the same callback, or popBackStack when
    // there is none.
    if (onOverrideBack != null) {
        BackHandler(enabled = true, onBack = onOverrideBack)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📝", fontSize = 20.sp, modifier = Modifier.padding(end = 8.dp))
                        Text("Ekran Notu Gönder", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { if (onOverrideBack != null) onOverrideBack() else navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Geri", tint = Color.Black)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = appBackground)
            )
        },
        containerColor = appBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Preview
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .border(1.dp, appDivider, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = state.bgColor)
            ) {
                // The 24dp inner padding keeps centered preview text off the card's rounded edges.
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    // The preview font is the chosen size times 0.6, so the slider's 8 to 28 maps
                    // to 4.8sp to 16.8sp, and 20 gives 12sp. The combined underline and
                    // strike-through case must be tested first, or the single-bit branches would
                    // match and drop one of the decorations.
                    Text(
                        text = state.noteText,
                        color = state.textColor,
                        fontSize = (state.fontSize * 0.6f).sp,
                        fontWeight = (state.styleMask and EKRAN_NOTU_STYLE_BOLD).let { if (it != 0) FontWeight.Bold else FontWeight.Normal },
                        fontStyle = (state.styleMask and EKRAN_NOTU_STYLE_ITALIC).let { if (it != 0) FontStyle.Italic else FontStyle.Normal },
                        textAlign = TextAlign.Center,
                        textDecoration = when {
                            (state.styleMask and EKRAN_NOTU_STYLE_UNDERLINE) != 0 && (state.styleMask and EKRAN_NOTU_STYLE_STRIKETHROUGH) != 0 ->
                                TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
                            (state.styleMask and EKRAN_NOTU_STYLE_UNDERLINE) != 0 -> TextDecoration.Underline
                            (state.styleMask and EKRAN_NOTU_STYLE_STRIKETHROUGH) != 0 -> TextDecoration.LineThrough
                            else -> TextDecoration.None
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Note text
            Text("Not Metni", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            // The field is controlled: it shows only state.noteText, so what onNoteChanged stores
            // is what appears as the user types.
            OutlinedTextField(
                value = state.noteText,
                onValueChange = viewModel::onNoteChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ekranda durağan gösterilecek metin") },
                maxLines = 6,
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = appPrimaryText,
                    unfocusedTextColor = appPrimaryText,
                    cursorColor = appAccent,
                    focusedBorderColor = appAccent,
                    unfocusedBorderColor = appDivider
                )
            )

            // Font size
            Text("Font Boyutu: ${state.fontSize}", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            // Steps 19 over 8 to 28 gives 21 stops, one per whole number, for example 8, 9 … 28.
            // onFontSizeChanged still receives a Float, and the label above shows state.fontSize.
            Slider(
                value = state.fontSize.toFloat(),
                onValueChange = viewModel::onFontSizeChanged,
                modifier = Modifier.fillMaxWidth(),
                valueRange = 8f..28f,
                steps = 19,
                colors = SliderDefaults.colors(thumbColor = appAccent, activeTrackColor = appAccent)
            )

            // Style mask toggles
            Text("Yazı Stili", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            // weight(1f) on each chip splits the row into four equal widths.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The literal bits 1, 2, 4 and 8 match the style constants. A chip is selected
                // when its bit is set in the mask, and a tap passes only that bit to
                // onStyleToggled.
                listOf(1 to "Kalın", 2 to "Üstü Çizili", 4 to "Altı Çizili", 8 to "Gölge").forEach { (bit, label) ->
                    val selected = (state.styleMask and bit) != 0
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.onStyleToggled(bit) },
                        label = { Text(label) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // Overflow mode (Kaydır / Sığdır / Sayfa)
            Text("Sığmayan Metin", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            // Overflow modes are Int codes: 0 scrolls, 1 fits and 2 pages. The chip is selected
            // when state.overflow equals its code.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    0 to "Kaydır",
                    1 to "Sığdır",
                    2 to "Sayfa"
                ).forEach { (value, label) ->
                    val selected = state.overflow == value
                    // Sığdır yalnızca fitAllowed iken seçilebilir
                    val enabled = !(value == 1 && !state.fitAllowed)
                    // Only the fit chip (code 1) can be disabled, and only when fitAllowed is
                    // false. Disabling does not change state.overflow, so a fit selection already
                    // in state stays shown as selected.
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.onOverflowChanged(value) },
                        label = { Text(label) },
                        modifier = Modifier.weight(1f),
                        enabled = enabled
                    )
                }
            }
            // The hint switches on fitAllowed alone: it explains the disabled fit chip, or else
            // describes all three modes.
            Text(
                text = if (!state.fitAllowed) {
                    "Metin uzun olduğu için \"Sığdır\" devre dışı (üst üste binmesin diye). Kaydır veya Sayfa kullanın."
                } else "Kaydır: metin yukarı akar · Sığdır: font otomatik küçülür · Sayfa: sırayla sayfa değişir",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )

            // Akış hızı — Sığdır'da gösterilmez
            if (state.overflow != 1) {
                // The label and slider are left out entirely while overflow is 1, so the speed
                // cannot be changed in fit mode.
                Text("Akış Hızı: ${state.scrollSpeed}", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                // This slider has no steps, so onScrollSpeedChanged can receive fractional values
                // anywhere from 0 to 100.
                Slider(
                    value = state.scrollSpeed.toFloat(),
                    onValueChange = viewModel::onScrollSpeedChanged,
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(thumbColor = appAccent, activeTrackColor = appAccent)
                )
                // Per this hint, higher values mean faster scrolling and faster page changes.
                Text(
                    text = "Sol: yavaş · Sağ: hızlı. Kaydırma ve sayfa değişim hızını ayarlar.",
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Text color
            Text("Yazı Rengi", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // take(8) and drop(8) split the 15-color list so every entry appears exactly once
                // across the two rows.
                NOTE_TEXT_COLORS.take(8).forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(if (state.textColor == color) 2.5.dp else 0.5.dp, if (state.textColor == color) appAccentGreen else Color.White.copy(alpha = 0.2f), CircleShape)
                            .clickable { viewModel.onTextColorChanged(color) }
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the second row, holding entries 9 to 15. It uses the same ring rule:
                // 2.5dp green when selected, otherwise a thin translucent white edge.
                NOTE_TEXT_COLORS.drop(8).forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(if (state.textColor == color) 2.5.dp else 0.5.dp, if (state.textColor == color) appAccentGreen else Color.White.copy(alpha = 0.2f), CircleShape)
                            .clickable { viewModel.onTextColorChanged(color) }
                    )
                }
            }

            // Background color
            Text("Arka Plan Rengi", color = appPrimaryText, fontWeight = FontWeight.SemiBold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a swatch sends the exact palette Color to onBgColorChanged, so the
                // equality check can ring it on the next state.
                NOTE_BG_COLORS.forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(if (state.bgColor == color) 2.5.dp else 0.5.dp, if (state.bgColor == color) appAccentGreen else Color.White.copy(alpha = 0.2f), CircleShape)
                            .clickable { viewModel.onBgColorChanged(color) }
                    )
                }
            }

            // Error
            state.error?.let {
                // The error line is composed only when state.error is non-null.
                Text(it, color = appAccentRed, style = MaterialTheme.typography.labelSmall)
            }

            // Send button
            Button(
                onClick = viewModel::save,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.isSending,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.sendSuccess) appAccentGreen else appAccent
                )
            ) {
                // isSending is checked before sendSuccess, so if both are true the spinner wins.
                // The button is also disabled while sending, which stops repeated taps from
                // calling save again.
                when {
                    state.isSending -> {
                        // The spinner is sized to 18dp to fit within the 52dp-high button beside
                        // its label.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Gönderiliyor...", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                    state.sendSuccess -> {
                        // While sendSuccess holds, the container turns appAccentGreen and the
                        // content uses black for contrast.
                        Icon(Icons.Default.Check, "Başarı", tint = Color.Black)
                        Spacer(Modifier.width(8.dp))
                        Text("Gönderildi ✓", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                    else -> {
                        // Idle content is white on appAccent, unlike the black used in the sending
                        // and success states.
                        Icon(Icons.Default.Send, "Gönder", tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("Ekrana Gönder", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The trailing spacer leaves room below the button at the end of the scroll.
            Spacer(Modifier.height(32.dp))
        }
    }
}
