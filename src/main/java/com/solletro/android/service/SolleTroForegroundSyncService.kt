/*
 * Runs a foreground service that keeps a periodic loop going while the active background sync
 * preference is on. Each pass sends a device heartbeat, polls the friend inbox at most every 30
 * seconds, and enqueues a WorkManager job for each data type whose interval has passed. Loop state
 * lives in fields that only the loop touches: the three last-poll timestamps and the single job
 * handle. The loop and the service both stop once the preference turns off. Callers use start and
 * stop in the companion, and start picks the foreground-capable start call on Android O and later.
 */
package com.solletro.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.solletro.android.MainActivity
import com.solletro.android.R
import com.solletro.android.features.plugins.UpdateFrequency
import com.solletro.android.friends.FriendRepository
import com.solletro.android.settings.AppPreferences
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.domain.repository.DeviceRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Optional background sync bridge for ESP.
 *
 * - Keeps a heartbeat loop alive while the "active background" setting is enabled.
 * - Data sync is handed to WorkManager (`DataUpdateWorker`).
 * - The heartbeat slows down when battery saver or screen-off conditions are detected.
 * - The loop exits automatically when the setting is disabled.
 */
class SolleTroForegroundSyncService : Service(), KoinComponent {
    private val repository: DeviceRepository by inject()
    private val friendRepository: FriendRepository by inject()
    /**
     * Assigned in onCreate, which Android runs before onStartCommand, so reads in onStartCommand
     * and the loop see a value.
     */
    private lateinit var prefs: AppPreferences
    /**
     * SupervisorJob keeps a failure in one child from cancelling the scope, and onDestroy cancels
     * everything launched here.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var syncJob: Job? = null
    /**
     * Starting at zero makes now minus the timestamp large, so the first pass polls friends and
     * syncs each non-manual data type right away.
     */
    private var lastDovizPollAt: Long = 0L
    private var lastHaberlerPollAt: Long = 0L
    private var lastFriendPollAt: Long = 0L

    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(this)
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground still runs before stopSelf because a service started with
        // startForegroundService must call it promptly, or the system raises an error.
        if (!prefs.isActiveBackgroundSyncEnabled()) {
            startForeground(NOTIFICATION_ID, buildNotification())
            stopSelf()
            return START_NOT_STICKY
        }

        startForeground(NOTIFICATION_ID, buildNotification())
        // A repeated start command while the loop runs would otherwise launch a second loop that
        // shares the same timestamps.
        if (syncJob?.isActive != true) {
            syncJob = serviceScope.launch { syncLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // preference check above runs again at that point.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private suspend fun syncLoop() {
        var failureBackoffMs = NORMAL_INTERVAL_MS
        // The preference is checked again on each pass, so turning it off ends the loop within one
        // delay.
        while (serviceScope.isActive && prefs.isActiveBackgroundSyncEnabled()) {
            val heartbeatOk = try {
                repository.tryHeartbeat() != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }

            val now = System.currentTimeMillis()
            if (now - lastFriendPollAt >= FRIEND_POLL_INTERVAL_MS) {
                lastFriendPollAt = now
                try {
                    friendRepository.pollInboxAndApplyToEsp()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
            maybeSyncData("doviz", prefs.getDovizFrequency(), now)
            maybeSyncData("haberler", prefs.getHaberlerFrequency(), now)

            // Each failure doubles the wait up to the cap, giving 15000, 30000, 60000, 120000 and
            // then 120000 again, and one success resets it to 15000.
            failureBackoffMs = if (heartbeatOk) NORMAL_INTERVAL_MS else (failureBackoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            delay(adjustedDelay(failureBackoffMs))
        }
        // The loop reaches this line only when the scope is still active, which means the
        // preference was turned off.
        stopSelf()
    }

    /**
     * The string chooses which timestamp to read and write, so any value other than "doviz" uses
     * the haberler timestamp.
     */
    private fun maybeSyncData(type: String, freq: UpdateFrequency, now: Long) {
        if (freq == UpdateFrequency.MANUAL) return
        val last = if (type == "doviz") lastDovizPollAt else lastHaberlerPollAt
        // For example, with an interval of 30 minutes and a last poll 10 minutes ago, the method
        // returns and enqueues nothing.
        if (now - last < freq.intervalMs) return
        if (type == "doviz") lastDovizPollAt = now else lastHaberlerPollAt = now

        // The type string becomes the work tag, and the CONNECTED constraint makes WorkManager
        // wait for a network before the worker runs.
        val req = OneTimeWorkRequest.Builder(DataUpdateWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .addTag(type)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(req)
    }

    private fun adjustedDelay(baseMs: Long): Long {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val screenInteractive = powerManager.isInteractive
        val powerSave = powerManager.isPowerSaveMode
        // When the screen is off or power saving is on, a 15000 ms wait grows to 60000 ms, while a
        // 120000 ms backoff stays the same.
        return if (powerSave || !screenInteractive) baseMs.coerceAtLeast(SCREEN_OFF_MIN_INTERVAL_MS) else baseMs
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PUCKS bağlantısı aktif")
            .setContentText("Arka planda hafif ESP durum senkronizasyonu çalışıyor.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(appOpenPendingIntent())
            .build()

    private fun appOpenPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Android 12 and later require a mutability flag, and UPDATE_CURRENT refreshes the extras
        // of an existing intent with request code 0.
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun ensureNotificationChannel() {
        // Notification channels exist only from API 26, and older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "PUCKS Sync",
            NotificationManager.IMPORTANCE_LOW,
        )
        // IMPORTANCE_LOW matches the notification's low priority, so the ongoing notification
        // makes no sound.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "solletro_sync"
        private const val NOTIFICATION_ID = 2304
        private const val NORMAL_INTERVAL_MS = 15_000L
        private const val SCREEN_OFF_MIN_INTERVAL_MS = 60_000L
        private const val MAX_BACKOFF_MS = 120_000L
        private const val FRIEND_POLL_INTERVAL_MS = 30_000L

        /**
         * On API 26 and later, startForegroundService lets the service start from the background,
         * provided onStartCommand promptly calls startForeground.
         */
        fun start(context: Context) {
            val intent = Intent(context, SolleTroForegroundSyncService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stopping the service leads to onDestroy, which cancels the scope and the loop even if
         * the preference is still on.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, SolleTroForegroundSyncService::class.java))
        }
    }
}
