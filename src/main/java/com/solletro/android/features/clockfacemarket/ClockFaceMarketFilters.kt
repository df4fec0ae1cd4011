/*
 * Builds the clock face market's three filter controls, each writing the user's choice straight
 * into a MutableState the screen owns. Search copies every keystroke into searchQuery. Categories
 * are a horizontally scrolling row of chips, and tags are emitted as items into a lazy list the
 * caller provides. These pieces do no filtering themselves; the screen reads the states back.
 */
package com.solletro.android.features.clockfacemarket

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Search field over the market items; the screen filters by the text it holds. */
@Composable
internal fun SearchItem(searchQuery: MutableState<String>) {
    // Every edit is written at once, so any filtering that reads this state updates as the user
    // types.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Ara") },
        singleLine = true,
    )
}

/** One chip per category; the chosen one is written to selectedCategory. */
@Composable
internal fun CategoryItem(categories: List<String>, selectedCategory: MutableState<String>) {
    // The row scrolls sideways, so a long category list stays on one line instead of being
    // squeezed.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection is plain string equality. Tapping the selected category sets it again, so a
        // category cannot be cleared here, and duplicate names would both show as selected.
        categories.forEach { category ->
            FilterChip(
                selected = selectedCategory.value == category,
                onClick = { selectedCategory.value = category },
                label = { Text(category) },
            )
        }
    }
}

/** Tag chips for a LazyRow; tapping the chosen tag again clears it. */
internal fun LazyListScope.tagChips(tags: List<String>, selectedTag: MutableState<String>) {
    // Items are added by count and index without keys, so each chip's identity follows its
    // position in the list.
    items(tags.size) { index ->
        val tag = tags[index]
        FilterChip(
            selected = selectedTag.value == tag,
            onClick = { selectedTag.value = if (selectedTag.value == tag) "" else tag },
            label = { Text("#$tag") },
        )
    }
}
