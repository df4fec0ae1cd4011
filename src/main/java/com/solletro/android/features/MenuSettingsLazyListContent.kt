package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Settings screen body: a header, the default-mode card, the draggable menu rows, then the routine
 * card. All state is hoisted, and this composable only reads and writes the holders passed in.
 * Each routine control ignores input while routineEnabledState is false, so values stay as they
 * were while the routine is off.
 */
@Composable
private fun MenuSettingsLazyListContent(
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
    androidx.compose.foundation.lazy.LazyColumn {
        item {
            CompactHeader(
                title = "IoT Menü Ayarları",
                description = "Menü sıralamasını düzenleyin ve sürükleyerek yeniden sıralayın",
                showBiddie = true,
            )
        }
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
        itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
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

        // The debug flag changes only this label; the routine card below is the same either way.
        item {
            SectionHeader(
                text = if (DebugConfig.DEBUG_MENU_SETTINGS) "DEBUG\nRUTIN" else "RUTIN",
                modifier = Modifier.padding(start = 20.dp, top = 20.dp),
                color = Color.Red
            )
        }

        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        this.item {
            val routineBlue = AppColors.InfoBlue
            CompactCard(
                title = "Günlük Biddie Rutini",
                description = "Seçtiğin ekranları sırayla gösteren otomatik mod • 06:00-22:30 arası çalışır",
                accentColor = routineBlue,
            ) {
                // A tap removes the screen if it is present and appends it otherwise. This path
                // never adds a duplicate, and new picks go to the end of the order.
                RoutineScreenSelector(
                    availableScreens = routineScreenOptions.toList(),
                    selectedScreens = routineSelectedScreens,
                    enabled = routineEnabledState.value,
                    onToggle = { pageValue ->
                        if (routineSelectedScreens.toList().contains(pageValue)) {
                            routineSelectedScreens.remove(pageValue)
                        } else {
                            routineSelectedScreens.add(pageValue)
                        }
                    },
                )
                HorizontalDivider(color = AppColors.DividerColor)
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                        Text("Rastgele sıra", color = AppColors.TextPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                        Text(
                            "Kapaliyken Biddie secilen ekranlari asagidaki siraya göre döner.",
                            color = AppColors.TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Turning shuffle off also clears random clock faces, so random faces are only
                    // kept while shuffle is on.
                    RobotAnimeSwitch(
                        checked = routineShuffleState.value,
                        onCheckedChange = {
                            if (!routineEnabledState.value) return@RobotAnimeSwitch
                            routineShuffleState.value = it
                            if (!it) {
                                routineRandomClockFacesState.value = false
                            }
                        },
                    )
                }
                // This is the other half of the shuffle rule: enabling random clock faces also
                // switches shuffle on. The toggles never end up as faces on with shuffle off.
                ToggleItem(
                    title = "Rastgele saat yüzleri",
                    description = "Saat ekranlari her gosterilişte farkli bir saat yüzüyle gelsin.",
                    checked = routineRandomClockFacesState.value,
                    onCheckedChange = { enabled ->
                        if (!routineEnabledState.value) return@ToggleItem
                        routineRandomClockFacesState.value = enabled
                        if (enabled && !routineShuffleState.value) {
                            routineShuffleState.value = true
                        }
                    },
                )
                ToggleItem(
                    title = "Uyumada bildirim mesajini göster",
                    description = "Uyku modunda da secilen mesaj ve beğeni sayisi sırayla dönsün.",
                    checked = routineShowNotificationsState.value,
                    onCheckedChange = {
                        if (!routineEnabledState.value) return@ToggleItem
                        routineShowNotificationsState.value = it
                    },
                )
                // With shuffle off, the period is edited in whole minutes. With shuffle on, the
                // same minutes state is edited through a timing slider that works in seconds.
                if (!routineShuffleState.value) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // toInt truncates, so 25.7 is shown as 25.
                        Text(
                            "Rotasyon Hizi (dk): ${routineBaseTimeState.value.toInt()}",
                            color = if (routineEnabledState.value) AppColors.TextPrimary else AppColors.TextMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        // steps = 4 adds four stops between the ends, giving six positions: 10,
                        // 20, 30, 40, 50 and 60 minutes.
                        MaterialSlider(
                            value = routineBaseTimeState.value,
                            onValueChange = {
                                if (!routineEnabledState.value) return@MaterialSlider
                                routineBaseTimeState.value = it
                            },
                            valueRange = 10f..60f,
                            steps = 4,
                            enabled = routineEnabledState.value,
                            modifier = Modifier.fillMaxWidth(),
                            colors = SliderDefaults.colors(
                                thumbColor = if (routineEnabledState.value) AppColors.AccentOrange else AppColors.TextMuted,
                                activeTrackColor = if (routineEnabledState.value) AppColors.AccentOrange else AppColors.TextMuted,
                                inactiveTrackColor = AppColors.BackgroundLight,
                            ),
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            "Sıralı Dönüş Süresi",
                            color = if (routineEnabledState.value) AppColors.TextPrimary else AppColors.TextMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "Rastgele sıra kapalıyken her ekran bu süre kadar ekranda kalir.",
                            color = AppColors.TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The state holds minutes and this slider works in seconds, so 20 minutes
                        // is passed as 1200 and a returned 900 is stored as 15. With no screen
                        // selected, the default routine screens are passed, so the slider always
                        // has screens to time.
                        ScreenTimingSlider(
                            screens = routineSelectedScreens.toList().ifEmpty { DeviceScreenTiming.DEFAULT_ROUTINE_SCREENS },
                            value = routineBaseTimeState.value * 60f,
                            onValueChange = {
                                if (!routineEnabledState.value) return@ScreenTimingSlider
                                routineBaseTimeState.value = it / 60f
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = routineEnabledState.value,
                        )
                    }
                }
                ToggleItem(
                    title = "Hızlı Döngü Modu (Test)",
                    description = "Saniyeler modunda calisir. Aktif saatlerde kapansa bile rutin yine döner.",
                    checked = routineModeFastState.value,
                    onCheckedChange = {
                        if (!routineEnabledState.value) return@ToggleItem
                        routineModeFastState.value = it
                    },
                )
                // Shown only while a save error message is set; setting the state to null hides
                // it.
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

        // These hints switch to the muted colour while the routine is disabled.
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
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
