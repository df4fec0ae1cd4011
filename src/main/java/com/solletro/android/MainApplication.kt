package com.solletro.android

import android.app.Application
import androidx.work.Configuration
import com.solletro.android.di.appModule
import com.solletro.android.features.plugins.TamagochiNotifier
import com.solletro.android.friends.FriendInboxWorker
import com.solletro.android.locale.LocaleManager
import com.solletro.android.net.PucksSession
import com.solletro.android.service.SolleTroForegroundSyncService
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.ThemeManager
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.android.worker.SolleTroSyncWorker
import com.solletro.android.worker.UpdateCheckWorker
import com.solletro.shared.di.commonModule
import com.solletro.shared.di.platformModule
import com.solletro.shared.di.sharedModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

open class MainApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration, the first time a worker is scheduled.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Initialize LocaleManager with application context (before Koin)
        LocaleManager.init(this)
        // Initialize ThemeManager
        ThemeManager.init(this)
        // Restore saved pucks session
        PucksSession.init(this)
        // Initialize Tamagochi plugin notifier
        TamagochiNotifier.init(this)
        // Initialize Koin
        startKoin {
            // Gives Koin definitions access to the application Context.
            androidContext(this@MainApplication)
            modules(
                sharedModule,
                appModule,
                platformModule(),
                commonModule()
            )
        }
        // Schedule WorkManager periodic jobs with user-configured frequencies
        val appPrefs = AppPreferences(this)
        // The same worker is scheduled once per data key, each with its own frequency. Frequencies
        // are read from preferences on every process start.
        DataUpdateWorker.schedule(this, "doviz",   appPrefs.dovizFrequency)
        DataUpdateWorker.schedule(this, "haberler", appPrefs.haberlerFrequency)
        // Schedule friends inbox poll worker
        FriendInboxWorker.schedule(this)
        // Schedule auto-sync worker
        SolleTroSyncWorker.schedule(this)
        // Schedule update-check worker
        UpdateCheckWorker.schedule(this)
        // Start foreground sync service if user has opted in
        if (appPrefs.isActiveBackgroundSyncEnabled) {
            // The service is started only when the preference is on. Nothing here stops it when
            // the preference is off.
            SolleTroForegroundSyncService.start(this)
        }
    }
}
