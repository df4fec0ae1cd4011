/*
 * Runs as a WorkManager background job that calls TamagochiNotifier.evaluateAndNotify with the
 * application context.
 */
package com.solletro.android.features.plugins

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class TamagochiNeedsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            TamagochiNotifier.evaluateAndNotify(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.success()
        }
    }
}
