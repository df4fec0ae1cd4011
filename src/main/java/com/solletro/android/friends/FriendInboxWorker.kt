/*
 * Runs a background poll of the friend inbox through FriendRepository, which pulls the inbox and
 * applies it via pollInboxAndApplyToEsp, and reports success or retry to WorkManager. The
 * companion enqueues the same worker two ways: as a unique periodic job every 15 minutes, or as a
 * unique one-time run. Both ways require a connected network. doWork skips the poll when neither a
 * GitLab token nor a PUCKS session exists.
 */
package com.solletro.android.friends

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FriendInboxWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * Resolved lazily through Koin, so Koin must be started before doWork first touches it.
     */
    private val friendRepository: FriendRepository by inject()
    private val prefs = AppPreferences(context)

    override suspend fun doWork(): Result {
        val hasGitLab = prefs.getGitLabToken().isNotBlank()
        // Returning success rather than failure or retry means no retries pile up while signed
        // out, and the periodic schedule keeps firing.
        if (!hasGitLab && !PucksSession.hasSession()) {
            Log.d(TAG, "Auth yok (PUCKS session/token). Polling durduruldu.")
            return Result.success()
        }
        return try {
            friendRepository.pollInboxAndApplyToEsp()
            Log.d(TAG, "Friend inbox polling completed successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Friend inbox polling failed: ${e.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FriendInboxWorker"
        private const val WORK_NAME = "friend_inbox_polling_work"

        /**
         * Schedule periodic friend inbox polling every 15 minutes
         */
        fun schedule(context: Context) {
            val workManager = WorkManager.getInstance(context)
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Run every 15 minutes
            val workRequest = PeriodicWorkRequestBuilder<FriendInboxWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already enqueued job under this name untouched, so repeated calls
            // neither reset its timer nor add duplicates.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            Log.d(TAG, "Scheduled FriendInboxWorker to run every 15 minutes")
        }

        fun runOnceNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<FriendInboxWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE cancels any pending or running request under this name before enqueuing the
            // new one, so repeated calls leave a single sync.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "friend_inbox_sync_now",
                ExistingWorkPolicy.REPLACE,
                request
            )
            Log.d(TAG, "Enqueued immediate FriendInboxWorker sync task")
        }
    }
}
