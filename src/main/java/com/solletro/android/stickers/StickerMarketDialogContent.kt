/*
 * Draws the body of a sticker market dialog: a header showing the current source's license text, a
 * close button, chip rows for source and category, a search field, an optional busy block, a
 * three-column result grid and an attribution footer. The caller owns all state. The query, source
 * and selectedCategory values arrive as MutableState, and the chips and text field write straight
 * into them, so the caller sees each change and can supply new results and busy values. Reading
 * those .value properties here also subscribes this composable to them, so it recomposes whenever
 * they change. Sticker cells are built by stickerGridItems, which receives the results, the source
 * state, busy and onPick.
 */
package com.solletro.android.stickers

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentPurple
import com.solletro.android.ui.theme.AppDivider
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurface

@Composable
fun ColumnScope.StickerMarketDialogContent(
    query: MutableState<String>,
    busy: Boolean,
    results: List<MarketSticker>,
    onDismiss: () -> Unit,
    source: MutableState<StickerMarketSource>,
    selectedCategory: MutableState<String?>,
    onPick: (MarketSticker, StickerMarketSource) -> Unit,
) {
    // The 16dp padding frames every row. The weighted child further down, either the empty-message
    // box or the grid, takes whatever height the fixed-size rows leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // ---------- Header ----------
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp circular badge with a green-to-purple gradient sits behind a white 24dp icon.
            // The icon's null content description makes it decorative, so accessibility services
            // skip it.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(AppAccentGreen, AppAccentPurple)),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.EmojiEmotions,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the title column all the width between the badge and the close
            // button, which pushes the button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Sticker Market",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                    color = AppPrimaryText,
                )
                // This line reads source.value, so choosing another source chip recomposes it with
                // that source's license text.
                Text(
                    text = source.value.license,
                    style = MaterialTheme.typography.bodySmall,
                    color = AppSecondaryText,
                )
            }
            // The button is disabled while busy is true, so it cannot close the dialog while the
            // busy block below is showing.
            IconButton(onClick = onDismiss, enabled = !busy) { dismissIcon() }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // ---------- Source selector ----------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each StickerMarketSource entry gets one chip, in declaration order. The row has its
            // own remembered scroll state and scrolls sideways when the chips are wider than the
            // dialog.
            StickerMarketSource.entries.forEach { src ->
                val selected = source.value == src
                // remember, keyed on the state object and src, keeps the same click lambda across
                // recompositions and builds a new one only when either key changes. A click writes
                // src into source, which the caller observes.
                FilterChip(
                    selected = selected,
                    onClick = remember(source, src) { { source.value = src } },
                    label = { StickerMarketSourceLabel(src) },
                    shape = RoundedCornerShape(20.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppAccent,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // ---------- Category row ----------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The leading chip is selected when selectedCategory holds null, meaning no category
            // is chosen. Its click action comes from resetCategoryAction and is remembered per
            // state object.
            FilterChip(
                selected = selectedCategory.value == null,
                onClick = remember(selectedCategory) { resetCategoryAction(selectedCategory) },
                label = { allCategoriesLabel() },
                shape = RoundedCornerShape(20.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AppAccentPurple,
                    selectedLabelColor = Color.White,
                ),
            )
            // Each catalog category gets a chip that is selected when it equals
            // selectedCategory.value. For example, if the state holds the same string as cat, that
            // chip is highlighted and the leading chip is not, because the value is no longer
            // null.
            StickerMarketCatalog.categories.forEach { cat ->
                val selectedCat = selectedCategory.value == cat
                FilterChip(
                    selected = selectedCat,
                    onClick = remember(selectedCategory, cat) {
                        selectCategoryAction(cat, selectedCategory)
                    },
                    label = { categoryLabel(cat) },
                    shape = RoundedCornerShape(20.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppAccentPurple,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Every edit is written directly into query through a lambda remembered per state object,
        // so the field shows whatever the caller's state holds. singleLine keeps the input to one
        // line.
        OutlinedTextField(
            value = query.value,
            onValueChange = remember(query) { { value: String -> query.value = value } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { queryPlaceholder() },
            trailingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AppAccent,
                unfocusedBorderColor = AppDivider,
                focusedContainerColor = AppSurface,
                unfocusedContainerColor = AppSurface,
                cursorColor = AppAccent,
            ),
        )

        Spacer(modifier = Modifier.height(10.dp))

        // While busy is true, a progress bar appears above the results with 4dp gaps around a
        // status line. It is given no progress value, so it runs as an indeterminate animation.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp)),
                color = AppAccentGreen,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Sticker indiriliyor…",
                style = MaterialTheme.typography.bodySmall,
                color = AppAccentGreen,
            )
            Spacer(modifier = Modifier.height(4.dp))
        }

        // This check does not depend on busy, so a busy state with no results shows both the
        // progress block and this message. The box's weight(1f) fills the leftover height, which
        // centers the message and keeps the footer at the bottom.
        if (results.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Sonuç bulunamadı.",
                    color = AppSecondaryText,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // The result count is shown above the grid. For example, 12 results render as "12
            // sticker — " followed by the rest of the fixed text.
            Text(
                text = "${results.size} sticker — dokunarak cihaza gönder",
                style = MaterialTheme.typography.labelMedium,
                color = AppSecondaryText,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            // GridCells.Fixed(3) splits the width into three equal columns with 8dp gaps.
            // weight(1f) gives the lazy grid the remaining height, so it scrolls inside the dialog
            // and composes only the cells that are visible.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The cells come from stickerGridItems, which gets busy and onPick along with the
                // source state so each tap can be tied to the current source.
                stickerGridItems(results, source, busy, onPick)
            }
        }

        // The attribution footer always sits after the results area, centered, in the secondary
        // text color at 70% alpha.
        Spacer(modifier = Modifier.height(6.dp))
        // Open-source footer
        Text(
            text = "Açık kaynak: Noto Emoji (Apache 2.0, Google) • OpenMoji (CC BY-SA 4.0, HfG Gmünd)",
            modifier = Modifier.fillMaxWidth(),
            color = AppSecondaryText.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
