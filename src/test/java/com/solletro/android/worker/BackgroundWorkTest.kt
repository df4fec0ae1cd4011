/*
 * Exercises the app's background work under Robolectric against DeviceStub and an update-server
 * stub: the update-check worker, the sync worker, the foreground sync service and the boot
 * broadcast. Workers are built with TestListenableWorkerBuilder, and their doWork is called
 * directly under runBlocking. The service runs through a Robolectric service controller. Results
 * are read back from shadows: posted notifications, started services, the service's foreground and
 * stopped state, and WorkManager's unique work.
 */
package com.solletro.android.worker

import StubHost
import UpdateServerStub
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.solletro.android.service.SolleTroForegroundSyncService
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    @get:Rule
    val device = DeviceStubRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun pointAtTheDevice() {
        device.get<DeviceRepository>().setManualIp(device.address)
        // The test WorkManager must be in place before any WorkManager.getInstance call, such as
        // the one in the boot test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Clearing the list means nextStartedService returns the first service started during the
        // test itself.
        shadowOf(app).clearStartedServices() // the start's own sync service
    }

    @Test
    fun updateCheckNotifiesANewerAppAndFirmwareOnce() {
        val server = UpdateServerStub.register(StubHost.start())
        server.publishApp("SolleTro-0.2.110.apk", ByteArray(64), "0.2.110", 115)
        // The image holds only the metadata tag, version 1.1.0 build 101, which is ahead of the
        // 1.0.0 build 100 that DeviceStub starts with.
        server.publishFirmware("fw.bin", "SOLLETRO_FW_META:{\"version\":\"1.1.0\",\"build\":101}".toByteArray(), "")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // The worker runs twice against the same published versions, yet the expected list holds
        // exactly two titles, so a second run that notified again would fail.
        repeat(2) {
            assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(app).build().doWork() })
        }
        assertEquals(
            listOf("Yeni PUCKS uygulama güncellemesi", "PUCKS cihaz güncellemesi hazır"),
            notifications.allNotifications.map { it.extras.getString("android.title") }
        )
    }

    @Test
    fun syncWorkerStartsTheServiceWhenTheDeviceAnswers() {
        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<SolleTroSyncWorker>(app).build().doWork() })
        assertEquals(SolleTroForegroundSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun syncServiceRunsInTheForegroundUntilTheSettingIsOff() {
        val controller = Robolectric.buildService(SolleTroForegroundSyncService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        AppPreferences(app).setBackgroundSyncDesired(false)
        // A second start command comes after the preference is switched off, and the test expects
        // the service to stop itself then.
        controller.startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun bootSchedulesTheUpdateCheckAndStartsTheSync() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast reaches its receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_check_work").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertEquals(SolleTroForegroundSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
