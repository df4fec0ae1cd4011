/*
 * Builds the whole settings list as one LazyColumn: fixed items for the header, the default-mode
 * card and section headers, then one draggable row per entry in items, then the routine card and
 * two closing notes. The caller's listState drives the column and is also handed to every row. The
 * four drag holders (key, Y offset, index, reordered flag) are the same instances for all rows, so
 * every row sees the state of the current drag. The routine holders flow into the card's controls,
 * and routineSaveErrorState is also read here to show the save error under them.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.AppColors
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Settings screen body: a header, the default-mode card, the draggable menu rows, then the routine
 * card. All state is hoisted, and this composable only reads and writes the holders passed in.
 * The routine controls are hidden while routineEnabledState is false, so values stay as they were
 * while the routine is off.
 */
@Composable
internal fun MenuSettingsLazyListContent(
    items: androidx.compose.runtime.snapshots.SnapshotStateList<ContentItem>,
    defaultModeOptions: List<Pair<String, String>>,
    defaultModeState: MutableState<String>,
    viewModel: DeviceViewModel,
    draggedItemKeyState: MutableState<String?>,
    draggedItemOffsetYState: MutableFloatState,
    draggedItemIndexState: MutableState<Int?>,
    dragReorderedState: MutableState<Boolean>,
    settings: DeviceSettings?,
    currentRoutineDraft: RoutineSettingsDraft,
    savedRoutineDraftState: MutableState<RoutineSettingsDraft?>,
    listState: LazyListState,
    routineScreenOptions: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, String>>,
    routineEnabledState: MutableState<Boolean>,
    routineModeFastState: MutableState<Boolean>,
    routineBaseTimeState: MutableState<Float>,
    routineSaveErrorState: MutableState<String?>,
    routineShuffleState: MutableState<Boolean>,
    routineRandomClockFacesState: MutableState<Boolean>,
    routineShowNotificationsState: MutableState<Boolean>,
    routineSelectedScreens: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
) {
    // The column uses the hoisted listState instead of remembering its own, so the caller owns the
    // scroll position and each row below gets that same instance.
    androidx.compose.foundation.lazy.LazyColumn(state = listState) {
        item {
            CompactHeader(
                title = "IoT Menü Ayarları",
                description = "Menü sıralamasını düzenleyin ve sürükleyerek yeniden sıralayın",
                showBiddie = true,
            )
        }
        // The card receives defaultModeState and the view model directly, so a mode picked there
        // is written to the shared holder without passing back through this composable.
        item {
            MenuDefaultModeCard(
                options = defaultModeOptions,
                state = defaultModeState,
                viewModel = viewModel,
            )
        }
        item {
            SectionHeader(
                text = "MENÜ SIRALAMASI",
                modifier = Modifier.padding(start = 20.dp, top = 16.dp)
            )
        }

        // Stable per-item keys keep drag state attached to the right row while reordering
        itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
            MenuSettingsIndexedItem(
                items = items,
                draggedItemKeyState = draggedItemKeyState,
                draggedItemOffsetYState = draggedItemOffsetYState,
                draggedItemIndexState = draggedItemIndexState,
                dragReorderedState = dragReorderedState,
                settings = settings,
                currentRoutineDraft = currentRoutineDraft,
                viewModel = viewModel,
                savedRoutineDraftState = savedRoutineDraftState,
                listState = listState,
                index = index,
                item = item,
            )
        }

        // With DebugConfig.DEBUG_MENU_SETTINGS on, the label becomes two lines with DEBUG above
        // RUTIN; it is drawn in red either way.
        item {
            SectionHeader(
                text = if (DebugConfig.DEBUG_MENU_SETTINGS) "DEBUG\nRUTIN" else "RUTIN",
                modifier = Modifier.padding(start = 20.dp, top = 20.dp),
                color = Color.Red
            )
        }

        // Fixed 8dp gap between the routine header and the routine card.
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        // this.item is the same LazyListScope.item call as the others, so the whole routine card
        // is a single list item.
        this.item {
            val routineBlue = AppColors.InfoBlue
            // RoutineSettingsColumnContent returns a content lambda, and it is invoked with this
            // card's own receiver scope, so its controls are placed inside this card and not added
            // as separate list items.
            CompactCard(
                title = "Günlük Biddie Rutini",
                description = "Seçtiğin ekranları sırayla gösteren otomatik mod • 06:00-22:30 arası çalışır",
                accentColor = routineBlue,
            ) {
                // Every routine control: enabled, mode, base time, shuffle, random faces,
                // notifications and the screens of the cycle.
                RoutineSettingsColumnContent(
                    routineScreenOptions, routineEnabledState, routineModeFastState, routineBaseTimeState,
                    routineSaveErrorState, routineShuffleState, routineRandomClockFacesState,
                    routineShowNotificationsState, routineSelectedScreens
                )(this)
                // A null value shows nothing. A message that has been stored stays under the
                // controls until the holder is set back to null.
                routineSaveErrorState.value?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        color = AppColors.ErrorRed,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // These notes read routineEnabledState, so this item recomposes whenever the routine is
        // switched on or off.
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Uses the secondary text color while the routine is on and the muted color while
                // it is off; the second note follows the same rule.
                Text(
                    "Rutin ayarlarını değiştirdin mi? Herkese uygulamak için altta aynı hizadaki koyu turuncu beğeni butonuna dokun; önemli. Bunu unutma!",
                    color = if (routineEnabledState.value) AppColors.TextSecondary else AppColors.TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Rutin ıslak imza ayarları burada. Rutinin gelmemesi için yukarıdaki ta-şak butonunu otomatik rutine ait sanme!",
                    color = if (routineEnabledState.value) AppColors.TextSecondary else AppColors.TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
