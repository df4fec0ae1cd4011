/*
 * Shared Compose building blocks for the upload screen: per-mode strings, accents and icon, a
 * titled section card, segmented and tab selectors, tone-colored inline messages, hint cards,
 * badges, color swatches, and primary and secondary action buttons. None of them keeps state.
 * Selection, enabled flags and the in-progress message all come from the caller, and every tap is
 * handed back through the given lambda. uploadBannerColors derives all banner shades from one base
 * color per tone, and UploadInlineMessage draws with that result.
 */
package com.solletro.android.upload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.stickers.BgColorOption
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface

// Yükleme ekranının küçük yapı taşları: bölüm kartı, seçim satırları, rozetler ve butonlar.

@Composable
internal fun uploadModeVisuals(mode: UploadMode): UploadModeVisuals = when (mode) {
    // IMAGE and GIF use the same two accent colors with primary and secondary swapped, while
    // STICKER has its own orange and green pair.
    UploadMode.IMAGE -> UploadModeVisuals(
        studioTitle = "Resim Yükle",
        heroTitle = "Resmi ekrana gönder",
        heroSubtitle = "Resmi seç, kadrajla ve 240×240 ekrana yükle.",
        previewLabel = "RESİM",
        emptyTitle = "Henüz resim yok",
        emptySubtitle = "Galeriden bir resim seçmek için dokun.",
        accent = appAccent,
        accentSecondary = appAccentPurple,
        icon = Icons.Default.PhotoLibrary
    )
    UploadMode.GIF -> UploadModeVisuals(
        studioTitle = "GIF Yükle",
        heroTitle = "Animasyonu ekrana gönder",
        heroSubtitle = "GIF seç, hız ve oynatma modunu belirle.",
        previewLabel = "GIF",
        emptyTitle = "Henüz GIF yok",
        emptySubtitle = "Galeriden veya katalogdan bir GIF seçmek için dokun.",
        accent = appAccentPurple,
        accentSecondary = appAccent,
        icon = Icons.Default.Gif
    )
    UploadMode.STICKER -> UploadModeVisuals(
        studioTitle = "Sticker Stüdyosu",
        heroTitle = "Sticker'ı ekrana gönder",
        heroSubtitle = "Sticker seç, arka plan rengini belirle ve gönder.",
        previewLabel = "STICKER",
        emptyTitle = "Henüz sticker yok",
        emptySubtitle = "Sticker tarayıcısını açmak için dokun.",
        accent = appAccentOrange,
        accentSecondary = appAccentGreen,
        icon = Icons.Default.AutoAwesome
    )
}

/**
 * Fills the available width and puts the bold title above the caller's content with a 12dp gap.
 * The content lambda runs inside the padded Column, so what it emits stacks vertically below the
 * heading and can use ColumnScope modifiers.
 */
@Composable
internal fun UploadSectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The 18dp padding sits inside the card's 22dp rounded shape, so both the title and the
        // content stay clear of the corners.
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = appPrimaryText,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * Draws one equal-width segment per option and reports taps by their index. A selectedIndex
 * outside the options leaves every segment unhighlighted, and an empty list draws only the
 * bordered frame. The highlight moves only when the caller passes a new selectedIndex. Tapping the
 * segment that is already selected calls onSelect again with the same index.
 */
@Composable
internal fun SegmentedButtonRow(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    disabledIndices: Set<Int> = emptySet(),
    accent: Color = appAccent
) {
    // The 3dp padding is applied after the border, so the segments sit inset from the frame and
    // their 11dp corners fit inside the 14dp outer corner.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, appDivider, RoundedCornerShape(14.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        options.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // Disabling only blocks the click. The selected branch is checked first, so a disabled
            // index that is also selectedIndex is still filled with the accent and labeled in
            // white.
            val enabled = index !in disabledIndices
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) accent else Color.Transparent)
                    .clickable(enabled = enabled) { onSelect(index) }
                    .padding(vertical = 9.dp, horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = when {
                        selected -> Color.White
                        enabled -> appPrimaryText
                        else -> appSecondaryText.copy(alpha = 0.4f)
                    },
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Oynatma modunun kare sırasını gösterir: Loop 1→2→3→1, Tek 1→2→3, PinPon 1→2→3→2→1.
@Composable
internal fun GifModePreview(loopMode: Int, accent: Color) {
    // Only 1 and 2 get their own sequence, so 0 and any other value fall through to the looping
    // one. The last cell is a symbol rather than a frame: ■ for the sequence that stops and ↺ for
    // those that repeat. For example, loopMode 2 draws six cells and loopMode 1 draws four.
    val sequence = when (loopMode) {
        1 -> listOf("1", "2", "3", "■")
        2 -> listOf("1", "2", "3", "2", "1", "↺")
        else -> listOf("1", "2", "3", "1", "↺")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each step becomes a 26dp square tinted with the accent at 14% opacity, with its label in
        // the full accent color.
        sequence.forEach { step ->
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                Text(step, color = accent, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Declared on RowScope because weight(1f) needs a Row parent, so all tabs in the same Row share
 * its width equally. A selected tab gets an accent fill with a white icon and label. An unselected
 * tab has a transparent background, an accent icon and the primary text color.
 */
@Composable
internal fun RowScope.ModeTabButton(
    label: String,
    icon: ImageVector,
    accent: Color,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) accent else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so the label text is the only description the tab
        // exposes to accessibility services.
        Icon(icon, contentDescription = null, tint = if (selected) Color.White else accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (selected) Color.White else appPrimaryText, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Every shade is the tone's base color at a set opacity: 8% for the fill, 15% behind the icon, 35%
 * for the border and full strength for the icon tint.
 */
@Composable
internal fun uploadBannerColors(tone: UploadBannerTone): UploadBannerColors {
    // This when is used as a value, so it must cover every UploadBannerTone. A new tone will not
    // compile until it gets a base color here.
    val base = when (tone) {
        UploadBannerTone.Info -> appAccent
        UploadBannerTone.Success -> appAccentGreen
        UploadBannerTone.Warning -> appAccentOrange
        UploadBannerTone.Error -> appAccentRed
    }
    return UploadBannerColors(
        background = base.copy(alpha = 0.08f),
        border = base.copy(alpha = 0.35f),
        iconTint = base,
        iconBackground = base.copy(alpha = 0.15f)
    )
}

/**
 * A compact banner: a 30dp circle holding the tone-colored icon, then the message text. The row
 * does not fill the width on its own, so the caller's modifier decides how wide it is.
 */
@Composable
internal fun UploadInlineMessage(
    text: String,
    icon: ImageVector,
    tone: UploadBannerTone,
    modifier: Modifier = Modifier
) {
    val colors = uploadBannerColors(tone)
    // clip comes before background and border so the fill is cut to the 14dp corners. The 12dp
    // padding comes last and only insets the content.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.background)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(colors.iconBackground),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = colors.iconTint, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(10.dp))
        Text(text, color = appPrimaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * modifier has no default, so every caller must supply the sizing, such as a weight when several
 * cards share a Row. Icon, title and description are centered in a column on an 8% tint of the
 * accent.
 */
@Composable
internal fun GestureHintCard(
    modifier: Modifier,
    icon: ImageVector,
    title: String,
    desc: String,
    accent: Color
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.08f))
            .padding(vertical = 10.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.height(4.dp))
        Text(title, color = appPrimaryText, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
        Text(desc, color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A small rounded label on a 45% black fill. By default its text is 90% white and its border 22%
 * white, and the caller can override both colors.
 */
@Composable
internal fun PreviewBadge(
    label: String,
    modifier: Modifier = Modifier,
    borderColor: Color = Color.White.copy(alpha = 0.22f),
    textColor: Color = Color.White.copy(alpha = 0.9f)
) {
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = textColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The selected swatch grows from 34dp to 38dp, its ring changes from a 1dp divider line to a 2.5dp
 * accent line, and its label turns to the accent color. The whole column, label included, is the
 * tap target.
 */
@Composable
internal fun BackgroundSwatch(option: BgColorOption, isSelected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Box(
            modifier = Modifier
                .size(if (isSelected) 38.dp else 34.dp)
                .clip(CircleShape)
                .background(option.color)
                .border(if (isSelected) 2.5.dp else 1.dp, if (isSelected) appAccent else appDivider, CircleShape)
        )
        Spacer(Modifier.height(4.dp))
        Text(option.label, color = if (isSelected) appAccent else appSecondaryText, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A non-null uploadingMessage replaces the icon with a spinner and shows the message below in
 * accentColor instead of the subtitle. The message does not disable the button; only enabled
 * controls whether taps reach onUpload.
 */
@Composable
internal fun UploadActionButton(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accentColor: Color,
    buttonColor: Color,
    enabled: Boolean,
    uploadingMessage: String?,
    onUpload: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Button(
            onClick = onUpload,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = buttonColor)
        ) {
            if (uploadingMessage != null) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(10.dp))
            Text(title, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        // When uploadingMessage is null, the subtitle appears here in the secondary text color, so
        // this line always shows exactly one of the two strings.
        Text(
            text = uploadingMessage ?: subtitle,
            color = if (uploadingMessage != null) accentColor else appSecondaryText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * An outlined row action with an icon tile tinted in the accent, a title and an optional subtitle.
 * When enabled is false, taps are ignored and only the title switches to the secondary color; the
 * border and icon keep their accent.
 */
@Composable
internal fun UploadSecondaryActionButton(
    title: String,
    icon: ImageVector,
    accentColor: Color,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accentColor.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) appPrimaryText else appSecondaryText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null subtitle drops the second line, which leaves the title alone and vertically
            // centered beside the icon.
            if (subtitle != null) {
                Text(subtitle, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
