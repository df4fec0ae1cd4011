/*
 * Draws the app-filter part of the notification settings inside a caller's column. It has a header
 * with a status line and a button that opens or closes the picker, then one row per selected
 * package, then a clear button. The caller owns all the MutableState holders passed in. This code
 * reads them and writes `selectedApps` and `showAppPicker`. Each change to the selection sets the
 * state first, then persists it through `BildirimAyarlari.updateAppList`. That call also gets the
 * current enabled, privacy, duration, size and style values, so those are rewritten unchanged. An
 * empty set means no filter: notifications from every app are accepted.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentText
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Declared on `ColumnScope` so the caller's column can host it. The inner `Column` below opens its
 * own scope for `align(Alignment.End)` on the clear button.
 */
@Composable
internal fun ColumnScope.BildirimAyarlariColumnContent(
    selectedApps: androidx.compose.runtime.MutableState<Set<String>>,
    showAppPicker: androidx.compose.runtime.MutableState<Boolean>,
    installedApps: List<AppEntry>,
    prefs: SharedPreferences,
    enabled: androidx.compose.runtime.MutableState<Boolean>,
    privacyMode: androidx.compose.runtime.MutableState<Boolean>,
    durationMs: androidx.compose.runtime.MutableLongState,
    notifSize: androidx.compose.runtime.MutableIntState,
    notifStyle: androidx.compose.runtime.MutableIntState,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)) {

        // ── Başlık + seçim butonu ─────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` lets the title block take whatever width the button leaves. The button
            // keeps its natural size, and long status text wraps instead of pushing it off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Uygulama Filtresi",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = appPrimaryText,
                )
                // The status line is driven by the set's size. With 0 apps it shows the "all apps"
                // text in the secondary colour. With 3 apps it shows "3 uygulama seçili — …" in
                // the accent colour.
                Text(
                    text = if (selectedApps.value.isEmpty()) "Tüm uygulamalardan bildirim alınır"
                           else "${selectedApps.value.size} uygulama seçili — sadece bunlardan bildirim alınır",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (selectedApps.value.isEmpty()) appSecondaryText else appAccent,
                )
            }
            // This only flips `showAppPicker`; nothing in this function draws a picker. The
            // button's background alpha is 0.2 while the flag is true and 0.1 otherwise.
            FilledTonalButton(
                onClick = {
                    showAppPicker.value = !showAppPicker.value
                },
                shape  = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = appAccent.copy(
                        alpha = if (showAppPicker.value) 0.2f else 0.1f
                    ),
                ),
            ) {
                Text(
                    text = if (showAppPicker.value) "▲ Kapat" else "▾ Ekle / Çıkar",
                    color = appAccentText,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // ── Seçili uygulamalar listesi (liste satırları — ikon+isim+X) ──
        if (selectedApps.value.isNotEmpty()) {
            // The divider and the list only appear when at least one package is selected.
            // Otherwise the header alone is drawn.
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(thickness = 0.5.dp, color = appDivider)
            Spacer(Modifier.height(8.dp))

            // Rows follow the set's own iteration order, not any sort by label.
            selectedApps.value.forEach { pkg ->
                val entry = installedApps.firstOrNull { it.packageName == pkg }
                // When no entry matches, the raw package name is shown as the label and the icon
                // is null.
                val label = entry?.label ?: pkg
                val icon  = entry?.icon
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon handed over here may be null, as set above, and the size is 32.
                    AppIconImage(icon, 32)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text     = label,
                        modifier = Modifier.weight(1f),
                        color    = appPrimaryText,
                        style    = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Builds a new set without this package and assigns it, so the state change
                    // triggers recomposition and the row disappears. It then saves that same set
                    // along with the current values of the other settings. Removing the last
                    // package leaves an empty set, which the header then shows as "all apps".
                    IconButton(
                        onClick = {
                            val next = selectedApps.value - pkg
                            selectedApps.value = next
                            BildirimAyarlari.updateAppList(
                                prefs, next,
                                enabled.value, privacyMode.value, durationMs.longValue,
                                notifSize.intValue, notifStyle.intValue
                            )
                        },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Kaldır",
                            tint     = appSecondaryText,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            // Clears the whole selection in one step. It sets the state and persists it the same
            // way a single removal does.
            TextButton(
                onClick = {
                    selectedApps.value = emptySet()
                    BildirimAyarlari.updateAppList(
                        prefs, emptySet(),
                        enabled.value, privacyMode.value, durationMs.longValue,
                        notifSize.intValue, notifStyle.intValue
                    )
                },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(
                    "Seçimi Temizle",
                    fontSize = 12.sp,
                    color    = appSecondaryText,
                )
            }
        }
    }
}
