/*
 * Periodic WorkManager job that runs every 15 minutes while a network connection exists. It checks
 * the stored background-sync setting and either stops the foreground sync service or calls the
 * repository heartbeat and then starts that service. schedule enqueues the job under one unique
 * name, so repeated calls update the existing schedule instead of adding duplicates.
 */
package com.solletro.android.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solletro.android.service.SolleTroForegroundSyncService
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.domain.repository.DeviceRepository
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SolleTroSyncWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * Koin resolves the repository lazily from its global container the first time doWork touches
     * it.
     */
    private val repository: DeviceRepository by inject()

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val prefs = AppPreferences(appContext)
        // A disabled setting still returns success, so the periodic schedule stays in place and
        // the check runs again next period.
        if (!prefs.isActiveBackgroundSyncEnabled()) {
            SolleTroForegroundSyncService.stop(appContext)
            return Result.success()
        }

        // The service starts only after the heartbeat returns normally; any exception skips the
        // start and asks WorkManager to retry with backoff.
        return try {
            repository.tryHeartbeat()
            SolleTroForegroundSyncService.start(appContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "solletro_active_sync_fallback"

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(SolleTroSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // UPDATE keeps already-enqueued work and its timing while applying this request,
            // rather than cancelling and restarting it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
