package com.solletro.android.features.plugins

import android.util.Log

/** Bildirimi (icon baytları varsa önce upload edilerek) ESP cihazına gönderir. */
internal suspend fun MediaNotificationService.forwardNotificationToEsp(payload: NotificationPreviewModel) {
    // Any failure while sending is logged and not rethrown.
    try {
        if (payload.iconBytes != null) {
            // An icon upload failure is caught on its own, so the notification is still sent
            // without the icon.
            try {
                repository.uploadNotifIcon(payload.iconBytes)
            } catch (e: Exception) { Log.w("MediaSvc", "[Notif] Ikon yukleme hatasi: ${e.message}") }
        }
        repository.sendNotification(payload.appName, payload.title, payload.text, payload.packageName, payload.durationMs, payload.notifSize, payload.notifStyle)
    } catch (e: Exception) { Log.w("MediaSvc", "[Notif] Gonderim hatasi: ${e.message}") }
}
