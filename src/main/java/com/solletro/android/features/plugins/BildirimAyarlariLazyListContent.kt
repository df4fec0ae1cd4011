/*
 * Builds the item sequence of the notification settings list from state holders that the caller
 * owns. The list holds a permission card when access is missing, then the setting cards, a preview
 * and the app picker card. Every card gets the full set of setting states together with prefs,
 * even the cards that show a single value. When the picker is open, installed apps pass through a
 * mode filter and then a text search before each one is shown as a row. Tapping a row hands the
 * change to bildirimAyarlariToggleApp.
 */
package com.solletro.android.features.plugins

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.getAppAccent
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlin.text.isBlank
import kotlin.text.contains

/**
 * Bildirim ayarları ekranının lazy list içeriği:
 *  - İzin yoksa izin kartı.
 *  - Etkinleştir, gizlilik modu, süre ve boyut kartları.
 *  - Önizleme kartı.
 *  - İzinli uygulamalar kartı; seçici açıkken filtre çipleri, arama kutusu
 *    ve filtrelenmiş uygulama satırları (rounded 12dp, seçili olanlar
 *    accent tonlu arka planla).
 */
fun LazyListScope.bildirimAyarlariLazyContent(
    hasPermission: MutableState<Boolean>,
    installedApps: List<AppEntry>,
    context: Context,
    enabled: MutableState<Boolean>,
    prefs: SharedPreferences,
    privacyMode: MutableState<Boolean>,
    durationMs: MutableLongState,
    notifSize: MutableIntState,
    notifStyle: MutableIntState,
    selectedApps: MutableState<Set<String>>,
    previewModel: com.solletro.android.features.plugins.NotificationPreviewModel,
    previewSending: MutableState<Boolean>,
    deviceViewModel: com.solletro.shared.presentation.viewmodel.DeviceViewModel,
    previewStatus: MutableState<String?>,
    showAppPicker: MutableState<Boolean>,
    appFilterMode: MutableIntState,
    searchQuery: MutableState<String>,
) {
    // İzin verilmemişse izin kartı.
    if (!hasPermission.value) {
        // This card is only added while hasPermission is false. Because it is the first item, it
        // sits above every other card.
        item { BildirimAyarlariPermissionCard(context = context) }
    }

    item {
        // BildirimAyarlariItemContent returns a value, and that value is then called with this
        // item's scope through the trailing (this).
        BildirimAyarlariItemContent(
            enabledState = enabled,
            prefs = prefs,
            privacyModeState = privacyMode,
            durationMsState = durationMs,
            notifSizeState = notifSize,
            notifStyleState = notifStyle,
            selectedAppsState = selectedApps,
        )(this)
    }

    item {
        // This card gets its own privacyMode along with the other five settings and prefs, so all
        // settings are at hand in one call. The duration and size cards below follow the same
        // pattern.
        BildirimAyarlariPrivacyCard(
            privacyMode = privacyMode,
            prefs = prefs,
            enabled = enabled,
            durationMs = durationMs,
            notifSize = notifSize,
            notifStyle = notifStyle,
            selectedApps = selectedApps,
        )
    }

    item {
        BildirimAyarlariDurationItem(
            durationMs = durationMs,
            prefs = prefs,
            enabled = enabled,
            privacyMode = privacyMode,
            notifSize = notifSize,
            notifStyle = notifStyle,
            selectedApps = selectedApps,
        )
    }

    item {
        BildirimAyarlariSizeCard(
            notifSize = notifSize,
            prefs = prefs,
            enabled = enabled,
            privacyMode = privacyMode,
            durationMs = durationMs,
            notifStyle = notifStyle,
            selectedApps = selectedApps,
        )
    }

    item {
        // The preview card gets deviceViewModel, previewModel and the previewSending and
        // previewStatus holders on top of the settings.
        BildirimAyarlariPreviewCard(
            previewModel = previewModel,
            notifStyle = notifStyle,
            previewSending = previewSending,
            deviceViewModel = deviceViewModel,
            previewStatus = previewStatus,
            prefs = prefs,
            enabled = enabled,
            privacyMode = privacyMode,
            durationMs = durationMs,
            notifSize = notifSize,
            selectedApps = selectedApps,
        )
    }

    item {
        // The picker card receives showAppPicker, and the filter, search and row items below are
        // only added while that value is true.
        BildirimAyarlariAppPickerCard(
            selectedApps = selectedApps,
            showAppPicker = showAppPicker,
            installedApps = installedApps,
            prefs = prefs,
            enabled = enabled,
            privacyMode = privacyMode,
            durationMs = durationMs,
            notifSize = notifSize,
            notifStyle = notifStyle,
        )
    }

    // The filter and search items come before the rows, so they stay in that order above the list.
    if (showAppPicker.value) {
        // Filtre çipleri ve arama kutusu
        item {
            BildirimAyarlariFilterChips(appFilterMode = appFilterMode)
        }

        item {
            BildirimAyarlariSearchField(searchQuery = searchQuery)
        }

        // Filtrelenmiş uygulamalar
        val filteredApps = installedApps.filter { app ->
            when (appFilterMode.intValue) {
                // Modes map as follows: 1 keeps apps with a launcher, 2 keeps system apps, 3 keeps
                // only selected packages, and 0 or any other value keeps all apps.
                1 -> app.hasLauncher
                2 -> app.isSystem
                3 -> app.packageName in selectedApps.value
                else -> true
            }
        }
        // A blank query keeps every app that passed the mode filter. Otherwise an app stays if its
        // label or packageName contains the query, ignoring case. For example, the query "NOTES"
        // keeps com.example.notes.
        val searchedApps = filteredApps.filter { app ->
            val query = searchQuery.value
            query.isBlank() ||
                app.label.contains(query, ignoreCase = true) ||
                app.packageName.contains(query, ignoreCase = true)
        }
        // Each row is keyed by packageName. Compose lazy lists need unique keys, so installedApps
        // must not list the same package twice.
        items(
            count = searchedApps.size,
            key = { idx -> searchedApps[idx].packageName },
        ) { idx ->
            val app = searchedApps[idx]
            // isSelected is captured when the row is composed. The click handler passes this
            // captured value on, rather than checking selectedApps again at click time.
            val isSelected = app.packageName in selectedApps.value
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The other settings are read from their holders when the tap happens, so
                        // the call uses their latest values.
                        bildirimAyarlariToggleApp(
                            isSelected = isSelected,
                            app = app,
                            selectedApps = selectedApps,
                            prefs = prefs,
                            active = enabled.value,
                            privacy = privacyMode.value,
                            dur = durationMs.longValue,
                            size = notifSize.intValue,
                            style = notifStyle.intValue,
                        )
                    },
                shape = RoundedCornerShape(12.dp),
                color = if (isSelected)
                    getAppAccent().copy(alpha = 0.08f)
                else Color.Transparent,
            ) {
                // The row gets the same isSelected value that chooses the accent-tinted or
                // transparent background.
                BildirimAyarlariAppRow(app = app, isSelected = isSelected)
            }
        }
    }

    // An empty Spacer with a plain Modifier closes the list as its final item.
    item { Spacer(modifier = Modifier) }
}
