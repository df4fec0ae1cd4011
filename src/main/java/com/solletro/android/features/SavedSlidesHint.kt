/*
 * Draws a row label made of an icon, an 8 dp gap and a hint text, all in the secondary text
 * colour. The hint is chosen from the saved slide count state, so it recomposes when that count
 * changes.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appSecondaryText

// label
internal class SavedSlidesHint(
    private val savedSlideCount: State<Int>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = Icons.Default.ImageNotSupported,
            contentDescription = null,
            tint = appSecondaryText,
        )
        Spacer(Modifier.width(8.dp))
        // Any count above zero picks the first message, and zero or a negative count picks the
        // second.
        Text(
            text = if (savedSlideCount.value > 0) "Yeni resim ekleyerek tekrar yükleyin" else "Önce resim seçin",
            color = appSecondaryText,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
