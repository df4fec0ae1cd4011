/*
 * Renders the body of the sticker preview panel inside the caller's column. It shows a header with
 * edit and favorite buttons, a large image of the sticker over the chosen background colour, and a
 * name and size line. Below that it shows either upload progress or a colour picker with dismiss
 * and send buttons. The composable keeps no state of its own: the selected colour, the upload
 * state and every action come in as parameters and go out through callbacks. The selection ring
 * only moves when the caller recomposes with the new option after onBgColorChange. Images load
 * through the Coil ImageLoader that the caller supplies.
 */
package com.solletro.android.stickers

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Size
import com.solletro.android.ui.theme.getAppAccent
import com.solletro.android.ui.theme.getAppAccentGreen
import com.solletro.android.ui.theme.getAppBackground
import com.solletro.android.ui.theme.getAppDivider
import com.solletro.android.ui.theme.getAppPrimaryText
import com.solletro.android.ui.theme.getAppSecondaryText
import com.solletro.android.upload.UploadProgressCard
import java.io.File

// ------------------------------------------------------------------
// Önizleme paneli içeriği
// ------------------------------------------------------------------
@Composable
internal fun ColumnScope.StickerPreviewContent(
    option: BgColorOption,
    item: StickerItem,
    uploading: StickerUiState.Uploading?,
    context: Context,
    animatedPreview: Boolean,
    imageLoader: ImageLoader,
    onBgColorChange: (BgColorOption) -> Unit,
    onDismiss: () -> Unit,
    onSendToDevice: () -> Unit,
    onEdit: () -> Unit,
    onToggleFavorite: () -> Unit,
    friendUserId: String?,
) {
    // The 20dp padding wraps every section below, and each child is centred horizontally unless
    // its own modifier fills the width.
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Başlık + aksiyonlar ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Sticker Ön İzleme",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = getAppPrimaryText(),
            )
            Row(verticalAlignment = Alignment.Top) {
                IconButton(onClick = onEdit) { StickerPreviewEditIcon() }
                // StickerPreviewFavoriteIcon is called with the item, and its result is then
                // invoked, so the icon shown follows the item passed in on each recomposition.
                IconButton(onClick = onToggleFavorite) { StickerPreviewFavoriteIcon(item)() }
            }
        }
        Spacer(Modifier.height(8.dp))

        // ── Büyük önizleme ──
        // animatedPreview ise animasyonlu uri, değilse varsa thumbnail dosyası, yoksa uri.
        val previewModel =
            if (animatedPreview) item.uri
            else item.thumbnailPath?.let { File(it) } ?: item.uri
        // Size.ORIGINAL makes Coil decode at the source's own pixel size instead of the box size.
        // For example, a 512x512 sticker decodes at 512x512 and is then scaled down by
        // ContentScale.Fit. Crossfade is off, so switching between the thumbnail and the animated
        // uri shows no fade.
        val previewRequest =
            ImageRequest.Builder(context)
                .data(previewModel)
                .crossfade(false)
                .size(Size.ORIGINAL)
                .build()
        // The clip comes before the background so the colour fill gets the same 16dp rounded
        // corners as the accent border drawn on top.
        Box(
            modifier = Modifier
                .size(240.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(option.color)
                .border(2.dp, getAppAccent(), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 16dp inner padding leaves a 208dp square for the image inside the 240dp box.
            // ContentScale.Fit keeps the aspect ratio, so the background colour shows around
            // non-square stickers.
            Image(
                painter = rememberAsyncImagePainter(
                    model = previewRequest,
                    imageLoader = imageLoader,
                ),
                contentDescription = "Sticker Ön İzleme",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Integer division truncates the size. For example, 1536 bytes shows as 1KB, and any file
        // under 1024 bytes shows as 0KB.
        Text(
            "${item.name} • ${item.sizeBytes / 1024}KB",
            style = MaterialTheme.typography.labelSmall,
            color = getAppSecondaryText(),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))

        // ── Yükleme durumu ──
        if (uploading != null) {
            UploadProgressCard(
                message   = uploading.message,
                timing    = uploading.timing,
                modifier  = Modifier.fillMaxWidth(),
                containerColor = getAppBackground(),
            )
        } else {
            // ── Arka plan rengi seçici ──
            Text(
                "Arka Plan Rengi",
                style = MaterialTheme.typography.labelMedium,
                color = getAppPrimaryText(),
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // A swatch counts as selected when it equals the current option. If the option
                // passed in is not one of bgColorOptions, no swatch is ringed and no label
                // appears.
                bgColorOptions.forEach { opt ->
                    val isSel = opt == option
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .clickable { onBgColorChange(opt) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The selected swatch grows from 24dp to 28dp and gets a 2.5dp accent
                        // ring. Every other swatch keeps a thin 1dp divider ring so light colours
                        // stay visible against the panel.
                        Box(
                            modifier = Modifier
                                .size(if (isSel) 28.dp else 24.dp)
                                .clip(CircleShape)
                                .background(opt.color)
                                .then(
                                    if (isSel) Modifier.border(2.5.dp, getAppAccent(), CircleShape)
                                    else Modifier.border(1.dp, getAppDivider(), CircleShape)
                                ),
                        )
                        // Only the selected swatch carries a label, which makes its column taller
                        // than the rest. The row's top alignment keeps all the circles level
                        // despite that.
                        if (isSel) {
                            Text(
                                opt.label,
                                style = MaterialTheme.typography.labelSmall,
                                color = getAppAccent(),
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── Aksiyon butonları ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight 1f, so they split the row width equally after the 12dp
                // gap is taken out.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                ) { StickerPreviewDismissContent() }

                // Gönder
                Button(
                    onClick = onSendToDevice,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = getAppAccentGreen()),
                    shape = RoundedCornerShape(12.dp),
                ) { StickerSendButtonContent(friendUserId) }
            }
        }
    }
}
