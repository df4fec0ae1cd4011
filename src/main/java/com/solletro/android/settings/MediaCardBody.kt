/*
 * Draws a media row from three MutableState holders that are written elsewhere. Reading each
 * .value during composition subscribes the row, so it redraws whenever the cover, title or artist
 * changes. The cover sits in a fixed 48 dp rounded box, with a note icon when no bitmap is set.
 * The text column takes the remaining width.
 */
package com.solletro.android.settings

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface

/**
 * The media card's content: the playing track's cover (a note icon without one), title and
 * artist, read from the holders pollMediaInfo keeps current.
 */
@Composable
fun MediaCardBody(
    mediaThumb: MutableState<Bitmap?>,
    mediaTitle: MutableState<String>,
    mediaArtist: MutableState<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(appSurface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The clip is on the box, so the rounded corners apply to the cover image and the fallback
        // icon alike.
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Reading the holder once gives a single bitmap for both the null check and the Image
            // call, and lets it smart-cast to non-null.
            val thumb = mediaThumb.value
            if (thumb != null) {
                // Crop fills the whole square, so a cover that is not square loses its edges
                // rather than leaving gaps.
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp)
                )
            } else {
                Icon(Icons.Default.MusicNote, contentDescription = null, tint = appAccent)
            }
        }
        // weight(1f) lets the text shrink to whatever space the fixed cover leaves. Together with
        // maxLines 1 and ellipsis, long titles cannot push the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // The title is shown as it is held, so an empty holder gives an empty line.
            Text(
                text = mediaTitle.value,
                color = appPrimaryText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = mediaArtist.value,
                color = appSecondaryText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
