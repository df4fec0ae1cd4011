package com.solletro.android.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppColors
import com.solletro.android.ui.theme.AppSurface
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Debug switches of the menu settings screen; off in the app. */
internal object DebugConfig {
    const val DEBUG_MENU_SETTINGS = false
}

/** Title and one-line description at the top of the menu settings list. */
@Composable
internal fun CompactHeader(title: String, description: String, showBiddie: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text(
            (if (showBiddie) "🤖 " else "") + title,
            color = AppColors.TextPrimary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text(description, color = AppColors.TextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Small capitalised label above a group of rows. */
@Composable
internal fun SectionHeader(text: String, modifier: Modifier = Modifier, color: Color = AppColors.TextSecondary) {
    Text(
        text,
        modifier = modifier,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}

/** A card with an accent bar, a title and a description above [content]. */
@Composable
internal fun CompactCard(
    title: String,
    description: String,
    accentColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppSurface)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(4.dp).height(36.dp).background(accentColor, RoundedCornerShape(2.dp)))
            Column(Modifier.padding(start = 12.dp)) {
                Text(title, color = AppColors.TextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(description, color = AppColors.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        content()
    }
}

/** The screen the device opens on: one chip per option, the chosen one sent at once. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MenuDefaultModeCard(
    options: List<Pair<String, String>>,
    state: MutableState<String>,
    viewModel: DeviceViewModel,
) {
    CompactCard(
        title = "Açılış Ekranı",
        description = "Cihazın açılışta ve ana ekrana dönünce gösterdiği ekran",
        accentColor = AppColors.AccentOrange,
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEach { (mode, label) ->
                FilterChip(
                    selected = state.value == mode,
                    onClick = SetDefaultModeAction(mode, viewModel, state),
                    label = { Text(label) }
                )
            }
        }
    }
}

/** Fast / slow routine mode as two chips; each reports through its own callback. */
@Composable
internal fun MenuSettingsButtonsRoutineModeRow(
    routineModeFast: Boolean,
    onModeFastOn: () -> Unit,
    onModeFastOff: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = routineModeFast, onClick = onModeFastOn, label = { Text("Blitzschnell") })
        FilterChip(selected = !routineModeFast, onClick = onModeFastOff, label = { Text("Normal") })
    }
}
