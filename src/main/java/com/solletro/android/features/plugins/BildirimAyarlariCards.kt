package com.solletro.android.features.plugins

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.solletro.android.ui.theme.AppSurface
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

// Notification forwarding settings: what MediaNotificationService reads from the
// "bildirim_plugin" preferences, and the cards of the settings screen that write them.

/** An installed app the user can pick as a notification source. */
data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val hasLauncher: Boolean,
    val isSystem: Boolean,
)

/** Writes every notification setting at once, under the keys MediaNotificationService reads. */
internal fun saveSettings(
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    privacyMode: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifSize: MutableIntState,
    notifStyle: MutableIntState,
    selectedApps: MutableState<Set<String>>,
) = BildirimAyarlari.updateAppList(
    prefs, selectedApps.value, enabled.value, privacyMode.value,
    durationMs.longValue, notifSize.intValue, notifStyle.intValue
)

internal object BildirimAyarlari {
    const val PREFS = "bildirim_plugin"

    fun updateAppList(
        prefs: SharedPreferences,
        apps: Set<String>,
        enabled: Boolean,
        privacy: Boolean,
        durationMs: Long,
        size: Int,
        style: Int,
    ) {
        prefs.edit()
            .putBoolean("enabled", enabled)
            .putStringSet("selected_apps", apps)
            .putBoolean("privacy_mode", privacy)
            .putLong("duration_ms", durationMs)
            .putInt("notif_size", size)
            .putInt("notif_style", style)
            .apply()
    }

    /** Installed apps, labelled, launcher apps first. */
    fun loadApps(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val launchable = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.activityInfo.packageName }.toSet()
        return pm.getInstalledApplications(0).map { info ->
            AppEntry(
                packageName = info.packageName,
                label = pm.getApplicationLabel(info).toString(),
                icon = runCatching { pm.getApplicationIcon(info) }.getOrNull(),
                hasLauncher = info.packageName in launchable,
                isSystem = info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0,
            )
        }.sortedWith(compareBy({ !it.hasLauncher }, { it.label.lowercase() }))
    }
}

internal fun bildirimAyarlariToggleApp(
    isSelected: Boolean,
    app: AppEntry,
    selectedApps: MutableState<Set<String>>,
    prefs: SharedPreferences,
    active: Boolean,
    privacy: Boolean,
    dur: Long,
    size: Int,
    style: Int,
) {
    val next = if (isSelected) selectedApps.value - app.packageName else selectedApps.value + app.packageName
    selectedApps.value = next
    BildirimAyarlari.updateAppList(prefs, next, active, privacy, dur, size, style)
}

@Composable
internal fun AppIconImage(icon: Drawable?, sizeDp: Int) {
    val bitmap = icon?.let { runCatching { it.toBitmap(sizeDp, sizeDp).asImageBitmap() }.getOrNull() }
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = Modifier.size(sizeDp.dp))
    } else {
        Box(Modifier.size(sizeDp.dp))
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppSurface),
    ) { Column(Modifier.padding(16.dp)) { content() } }
}

@Composable
internal fun BildirimAyarlariPermissionCard(context: Context) = SettingsCard {
    Text("Bildirim erişimi gerekli", color = appPrimaryText, style = MaterialTheme.typography.titleSmall)
    Text("Uygulama bildirimleri okuyabilmek için bildirim erişimine ihtiyaç duyar.", color = appSecondaryText)
    Spacer(Modifier.padding(4.dp))
    Button(onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) {
        Text("İzin Ver")
    }
}

@Composable
internal fun BildirimAyarlariPrivacyCard(
    privacyMode: MutableState<Boolean>,
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifSize: MutableIntState,
    notifStyle: MutableIntState,
    selectedApps: MutableState<Set<String>>,
) = SettingsCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Gizlilik Modu", color = appPrimaryText, style = MaterialTheme.typography.titleSmall)
            Text("Bildirim içeriği yerine yalnızca uygulama adı gösterilir", color = appSecondaryText)
        }
        Switch(
            checked = privacyMode.value,
            onCheckedChange = {
                privacyMode.value = it
                saveSettings(prefs, enabled, privacyMode, durationMs, notifSize, notifStyle, selectedApps)
            },
        )
    }
}

@Composable
internal fun BildirimAyarlariSizeCard(
    notifSize: MutableIntState,
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    privacyMode: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifStyle: MutableIntState,
    selectedApps: MutableState<Set<String>>,
) = SettingsCard {
    Text("Yazı Boyutu", color = appPrimaryText, style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Küçük", "Orta", "Büyük").forEachIndexed { idx, label ->
            FilterChip(
                selected = notifSize.intValue == idx,
                onClick = NotifSizeSelect(idx, notifSize, prefs, enabled, privacyMode, durationMs, notifStyle, selectedApps),
                label = { Text(label) },
            )
        }
    }
}

@Composable
internal fun BildirimAyarlariPreviewCard(
    previewModel: NotificationPreviewModel,
    notifStyle: MutableIntState,
    previewSending: MutableState<Boolean>,
    deviceViewModel: DeviceViewModel,
    previewStatus: MutableState<String?>,
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    privacyMode: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifSize: MutableIntState,
    selectedApps: MutableState<Set<String>>,
) = SettingsCard {
    BildirimAyarlariPreviewContent(
        previewModel, notifStyle, previewSending, deviceViewModel, previewStatus,
        prefs, enabled, privacyMode, durationMs, notifSize, selectedApps
    )(this)
}

@Composable
internal fun BildirimAyarlariAppPickerCard(
    selectedApps: MutableState<Set<String>>,
    showAppPicker: MutableState<Boolean>,
    installedApps: List<AppEntry>,
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    privacyMode: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifSize: MutableIntState,
    notifStyle: MutableIntState,
) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors = CardDefaults.cardColors(containerColor = AppSurface),
) {
    BildirimAyarlariColumnContent(
        selectedApps, showAppPicker, installedApps, prefs, enabled, privacyMode, durationMs, notifSize, notifStyle
    )
}

@Composable
internal fun BildirimAyarlariFilterChips(appFilterMode: MutableIntState) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Tümü", "Uygulamalar", "Sistem", "Seçili").forEachIndexed { idx, label ->
            FilterChip(
                selected = appFilterMode.intValue == idx,
                onClick = { appFilterMode.intValue = idx },
                label = { Text(label) },
            )
        }
    }
}

@Composable
internal fun BildirimAyarlariSearchField(searchQuery: MutableState<String>) {
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("Uygulama ara") },
    )
}

@Composable
internal fun BildirimAyarlariAppRow(app: AppEntry, isSelected: Boolean) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIconImage(app.icon, 32)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label, color = appPrimaryText)
            Text(app.packageName, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
        }
        if (isSelected) Text("✓", color = appAccent, fontWeight = FontWeight.Bold)
    }
}

/** The preview of a notification as the device draws it: app, title and text on a card. */
@Composable
internal fun NotificationStylePreviewCard(previewModel: NotificationPreviewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appDivider),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(previewModel.appName, color = appAccent, style = MaterialTheme.typography.labelSmall)
            Text(previewModel.title, color = appPrimaryText, fontWeight = FontWeight.Bold)
            Text(previewModel.text, color = appSecondaryText)
        }
    }
}

/** Sends the preview notification to the device through the device view model. */
internal class SendPreviewAction(
    private val previewModel: NotificationPreviewModel,
    private val deviceViewModel: DeviceViewModel,
    private val previewSending: MutableState<Boolean>,
    private val previewStatus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        previewSending.value = true
        previewStatus.value = null
        with(previewModel) {
            deviceViewModel.sendNotification(appName, title, text, packageName, durationMs, notifSize, notifStyle) { ok, error ->
                previewSending.value = false
                previewStatus.value = if (ok) "Test bildirimi gönderildi" else (error ?: "Gönderilemedi")
            }
        }
    }
}
