/*
 * Draws one clock face from the market as a card and chooses what its single action button says.
 * The preview bytes are decoded into a bitmap, with a watch glyph shown when they are missing or
 * cannot be decoded. Author and version share one line, and a flag line appears only for the
 * features that are set. A compatibility reason takes the button's place. Otherwise the active
 * flag, the installed record and a version comparison pick between the installed, activate and
 * install labels. The same onInstall callback backs every label, so the caller decides what a tap
 * does.
 */
package com.solletro.android.features.clockfacemarket

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.AppAccentRed
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.data.model.InstalledClockFace

/**
 * One market face: preview, name, author and version, feature flags, and the install button. An
 * installed face offers activation instead, and an active one shows as installed; a face the
 * device can't run shows the reason and no button.
 */
@Composable
internal fun ClockFaceGridCard(
    item: ClockFaceMarketItem,
    previewBytes: ByteArray?,
    features: ClockFaceFeatures?,
    installed: InstalledClockFace?,
    isActive: Boolean,
    isInstalling: Boolean,
    compatibilityReason: String?,
    onInstall: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The decode is remembered against the byte array itself, and arrays compare by
            // reference, so a new array with the same content decodes again. decodeByteArray
            // returns null for data it cannot read, which falls through to the placeholder.
            val bitmap = remember(previewBytes) {
                previewBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }
            // The preview area is a fixed 96dp tall on a dark background. ContentScale.Fit keeps
            // the image's aspect ratio inside it.
            Box(
                modifier = Modifier.fillMaxWidth().height(96.dp).background(Color(0xFF111319)),
                contentAlignment = Alignment.Center,
            ) {
                if (bitmap != null) {
                    Image(bitmap, contentDescription = item.name, contentScale = ContentScale.Fit)
                } else {
                    Text("⌚")
                }
            }
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            // trim drops the separating space when either part is blank: author "" and version
            // "1.2" give "1.2", and both blank give an empty line.
            Text("${item.author} ${item.version}".trim(), style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
            features?.let {
                // Only features that are true become labels, and they are joined with a middle
                // dot. With no features object, or all three false, no line is drawn.
                val flags = listOfNotNull(
                    "Saniye".takeIf { _ -> it.showsSeconds },
                    "Tarih".takeIf { _ -> it.showsDay },
                    "Hava".takeIf { _ -> it.showsWeather },
                )
                if (flags.isNotEmpty()) Text(flags.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            }
            // An incompatibility reason outranks everything else. Even an active or installed face
            // then shows only the red reason and no button.
            if (compatibilityReason != null) {
                Text(compatibilityReason, color = AppAccentRed, style = MaterialTheme.typography.labelSmall)
            } else {
                // Order matters here. The active check comes first, and an installed face offers
                // activation only when the versions match or the market item has no version. For
                // example, installed "1.0" against market "1.1" falls through to the install
                // label.
                val label = when {
                    isActive -> AppStrings.get("clock_face_installed")
                    installed != null && (item.version.isBlank() || installed.version == item.version) -> AppStrings.get("activate_clock_face")
                    else -> AppStrings.get("install_clock_face")
                }
                // The button is disabled while an install runs or when the face is already active,
                // so the installed label is never tappable.
                Button(
                    onClick = onInstall,
                    enabled = !isInstalling && !isActive,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (isInstalling) "…" else label) }
            }
        }
    }
}
