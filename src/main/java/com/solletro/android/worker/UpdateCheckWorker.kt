package com.solletro.android.worker

import com.solletro.android.BuildConfig
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solletro.android.MainActivity
import com.solletro.android.settings.AppPreferences
import com.solletro.android.settings.GitLabFirmwareUpdateRepository
import com.solletro.android.settings.isGitLabFirmwareNewer
import com.solletro.android.update.GitLabAndroidAppUpdateRepository
import com.solletro.shared.domain.repository.DeviceRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Six-hourly update check. Fires two kinds of local notifications:
 *
 *   1. A newer app version is available on GitLab.
 *   2. A newer device firmware build is available for the puck.
 */
class UpdateCheckWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * Koin resolves these lazily on first access, and that access happens inside the checks' try
     * blocks, so a resolution failure is logged as a skipped check.
     */
    private val deviceRepository: DeviceRepository by inject()
    private val appUpdateRepository: GitLabAndroidAppUpdateRepository by inject()
    private val firmwareUpdateRepository: GitLabFirmwareUpdateRepository by inject()
    /**
     * Holds the per-kind "last notified" markers and the cached firmware version and build that
     * the firmware check falls back on.
     */
    private val prefs = AppPreferences(context)

    /**
     * Returns success even when both checks were skipped, so WorkManager does not retry early and
     * the next attempt comes with the next period.
     */
    override suspend fun doWork(): Result {
        checkAppUpdate()
        checkFirmwareUpdate()
        return Result.success()
    }

    private suspend fun checkAppUpdate() {
        try {
            val latest = appUpdateRepository.fetchLatestManifest()
            // The version must beat both the installed version code and the last notified code. For
            // example, with last notified 120, a manifest at 120 stays silent and 121 notifies.
            if (latest.version_code > BuildConfig.VERSION_CODE &&
                latest.version_code > prefs.getLastNotifiedAppUpdateVersionCode()
            ) {
                notifyUpdate(
                    id = NOTIF_ID_APP,
                    title = "Yeni PUCKS uygulama güncellemesi",
                    text = "Sürüm ${latest.version_name} hazır. Yüklemek için dokun.",
                )
                // The marker is written after notifyUpdate returns, and a denied notification
                // permission is swallowed there, so the version still counts as notified.
                prefs.setLastNotifiedAppUpdateVersionCode(latest.version_code)
                Log.d(TAG, "Notified app update ${latest.version_name} (${latest.version_code})")
            }
        } catch (e: Exception) {
            Log.d(TAG, "App update check skipped: ${e.message}")
        }
    }

    private suspend fun checkFirmwareUpdate() {
        try {
            // If the manifest fetch throws, the whole check is skipped before the device is
            // contacted.
            val latest = firmwareUpdateRepository.fetchLatestManifest()

            // Try to pull a live device reading. If the puck can't be reached
            // in time, fall back to the last known firmware.
            val live = try {
                // A timeout after 15 seconds yields null, and the catch below maps device errors
                // to null too, so both cases fall through to the cached firmware.
                withTimeoutOrNull(15_000) { deviceRepository.getDeviceInfo() }
            } catch (e: Exception) {
                null
            }
            // The cache is updated only from a non-blank live version, so an empty reading never
            // erases the last known firmware.
            if (live?.version?.isNotBlank() == true) {
                prefs.setLastKnownFirmware(live.version, live.build)
            }

            // With no usable live version and nothing cached, the check ends silently. For
            // example, a puck that has never been read and is offline now gets no notification.
            val deviceVersion = live?.version?.takeIf { it.isNotBlank() }
                ?: prefs.getLastKnownFwVersion()
                ?: return
            // The live build is used only when the live version was used; otherwise the cached
            // build is used, so a version from one source is never paired with a build from the
            // other.
            val deviceBuild = live?.version?.takeIf { it.isNotBlank() }?.let { live.build }
                ?: prefs.getLastKnownFwBuild()
            val isNewer = isGitLabFirmwareNewer(
                deviceVersion = deviceVersion,
                deviceBuild = deviceBuild,
                manifestVersion = latest.version,
                manifestBuild = latest.build,
            )
            // With last notified build 310, a newer manifest at build 310 stays silent and build
            // 311 notifies.
            if (isNewer && latest.build > prefs.getLastNotifiedFirmwareUpdateBuild()) {
                notifyUpdate(
                    id = NOTIF_ID_FW,
                    title = "PUCKS cihaz güncellemesi hazır",
                    text = "Cihazın için yeni yazılım (${latest.version}) yayınlandı. Kurmak için dokun.",
                )
                prefs.setLastNotifiedFirmwareUpdateBuild(latest.build)
                Log.d(TAG, "Notified firmware update ${latest.version} (${latest.build})")
            }
        } catch (e: Exception) {
            Log.d(TAG, "Firmware update check skipped: ${e.message}")
        }
    }

    private fun notifyUpdate(id: Int, title: String, text: String) {
        ensureChannel(applicationContext)
        val open = Intent(applicationContext, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("pucks://updates")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val piFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The notification id is also the request code, so the app and firmware intents stay
        // distinct, and FLAG_UPDATE_CURRENT refreshes an existing one.
        val pi = PendingIntent.getActivity(applicationContext, id, open, piFlags)
        val n = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            // Reusing the fixed id per kind means a later release replaces the earlier
            // notification of the same kind rather than stacking.
            NotificationManagerCompat.from(applicationContext).notify(id, n)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS may be denied — silently ignore.
        }
    }

    private fun ensureChannel(c: Context) {
        // Channels exist only from API 26; calling this before every post is harmless because
        // recreating an existing channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Güncellemeler",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Yeni uygulama ve cihaz yazılımı güncellemeleri" }
            c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    companion object {
        private const val TAG = "UpdateCheckWorker"
        private const val WORK_NAME = "update_check_work"
        private const val CHANNEL_ID = "pucks_updates"
        private const val NOTIF_ID_APP = 47_130
        private const val NOTIF_ID_FW = 47_131

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP leaves an already scheduled job untouched, so calling schedule repeatedly does
            // not reset the six-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "Scheduled UpdateCheckWorker every 6 hours")
        }
    }
}
