/*
 * Reschedules background work after the device boots or the app is updated. It schedules a
 * data-update job for each category at its saved frequency, plus the friend inbox and update-check
 * workers. It starts the foreground sync service only if that setting is on.
 */
package com.solletro.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solletro.android.friends.FriendInboxWorker
import com.solletro.android.settings.AppPreferences
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.android.worker.UpdateCheckWorker

/**
 * Boot ve güncelleme sonrası Worker'ları otomatik olarak yeniden planlar.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action leaves every schedule untouched.
        if (intent?.action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED
            )) return

        val prefs = AppPreferences(context)

        // This receiver does not reschedule any category left out of this map.
        val categories = mapOf(
            "doviz"   to prefs.dovizFrequency,
            "haberler" to prefs.haberlerFrequency
        )
        categories.forEach { (category, frequency) ->
            DataUpdateWorker.schedule(context, category, frequency)
        }

        FriendInboxWorker.schedule(context)
        UpdateCheckWorker.schedule(context)

        if (prefs.isActiveBackgroundSyncEnabled()) {
            SolleTroForegroundSyncService.start(context)
        }
    }
}
