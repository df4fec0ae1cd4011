/*
 * Shows a header row that flips a caller-owned boolean and, while that boolean is true, shows the
 * given text in a height-capped scroll area below it. The expansion state lives in the passed
 * MutableState, so the caller sets the initial state and can read or change it. Each click writes
 * to that state, and recomposition then redraws both the chevron and the body branch.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Collapsible section: a clickable header row toggles a scrollable,
 * monospace view of the clock face spec text.
 */
@Composable
fun ClockFaceSpec(
  specExpanded: MutableState<Boolean>,
  specText: String,
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Clickable comes before padding, so the tap target is the whole row, including the 14 dp
    // inset.
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .clickable(onClick = { specExpanded.value = !specExpanded.value })
          .padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
        Icons.Default.Description,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = appAccent,
      )
      Spacer(Modifier.width(10.dp))
      // Weight 1f gives the title all leftover width, which pushes the chevron to the row's right
      // end.
      Text(
        "Saat Yüzü Manifestosu (Spec)",
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.titleSmall,
        color = appPrimaryText,
        fontWeight = FontWeight.SemiBold,
      )
      // The chevron follows the current state: ExpandLess while open, ExpandMore while closed.
      Icon(
        if (specExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = null,
        tint = appSecondaryText,
      )
    }
    // The scroll state is remembered inside this branch, so it leaves composition on collapse, and
    // reopening starts at the top.
    if (specExpanded.value) {
      // Long text scrolls within the 420 dp cap instead of growing the column. Because the padding
      // comes after verticalScroll, the bottom 14 dp scrolls with the content and appears only at
      // its end.
      Box(
        modifier =
          Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(bottom = 14.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // The monospace font keeps any column-aligned spec text lined up.
        Text(
          specText,
          style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
          color = appPrimaryText,
        )
      }
    }
  }
}
