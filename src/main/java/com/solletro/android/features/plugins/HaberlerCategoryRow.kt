/*
 * Draws the news category picker: a header showing how many categories are selected, then a
 * horizontally scrolling row of filter chips, one per HaberKategori constant. Selection is read
 * from the secilenKategoriler set in the passed HaberlerUiState, and a tap sends a ToggleKategori
 * intent to the view model instead of changing anything locally. Because the chips read
 * state.value while composing, they only change once the view model publishes new state. The icon
 * extension at the end supplies each chip's leading icon.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

@Composable
internal fun HaberlerCategoryRow(
    state: State<HaberlerUiState>,
    viewModel: HaberlerViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is decorative, so it has no content description; the title text next to it
            // carries the meaning.
            Icon(
                Icons.Filled.Category,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = appAccent
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Kategoriler",
                color = appPrimaryText,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.Bold
                )
            )
            // The weighted spacer takes the width left over, which pushes the count text to the
            // trailing end of the header.
            Spacer(Modifier.weight(1f))
            // The count is the size of the selected set, so with two categories chosen this reads
            // "2 seçili".
            Text(
                "${state.value.secilenKategoriler.size} seçili",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Spacer(Modifier.height(10.dp))

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chips follow the enum's declaration order, so adding a constant adds a chip here
            // without other changes.
            items(
                HaberKategori.values().toList()
            ) { kat ->
                val selected = kat in state.value.secilenKategoriler
                // Only the selected look is overridden: the category's chipColor fills the chip
                // and the label turns white. Unselected chips keep the default colors.
                val colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(kat.chipColor),
                    selectedLabelColor = Color.White
                )
                // Only unselected chips get a tinted outline
                val borderStroke = if (!selected) {
                    // The outline uses the category color at 40% opacity. Selected chips get a
                    // null border, which leaves them with no outline.
                    FilterChipDefaults.filterChipBorder(
                        borderColor = Color(kat.chipColor).copy(alpha = 0.4f),
                        enabled = true,
                        selected = false
                    )
                } else null

                // The selected flag comes only from state, so a tap has no visible effect until
                // the view model updates secilenKategoriler.
                FilterChip(
                    selected = selected,
                    onClick = { viewModel.onIntent(HaberlerIntent.ToggleKategori(kat)) },
                    label = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The icon has no content description because the label text beside it
                            // already names the category.
                            Icon(
                                kat.icon,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp)
                            )
                            Text(
                                kat.label,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    },
                    colors = colors,
                    border = borderStroke
                )
            }
        }
    }
}

/** Chip icon of a category. */
internal val HaberKategori.icon: ImageVector
    get() = when (this) {
        // This when is used as an expression over the enum, so it must cover every constant. A new
        // HaberKategori will not compile until it is given an icon here.
        HaberKategori.GUNDEM -> Icons.Filled.Newspaper
        HaberKategori.SPOR -> Icons.Filled.SportsSoccer
        HaberKategori.TEKNOLOJI -> Icons.Filled.Computer
        HaberKategori.EKONOMI -> Icons.Filled.Payments
        HaberKategori.DUNYA -> Icons.Filled.Public
        HaberKategori.MAGAZIN -> Icons.Filled.Star
    }
