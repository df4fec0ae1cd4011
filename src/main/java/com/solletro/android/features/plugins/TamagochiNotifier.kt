package com.solletro.android.features.plugins

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Tamagochi ihtiyaç bildirimleri — OPT-IN.
 *
 * Varsayılan KAPALI. Kullanıcı kendi isterse açar. Açıkken 3 saatte bir
 * arka planda (WorkManager) ihtiyaç durumunu hesaplar; bir ihtiyaç kritik
 * eşiğin altındaysa yerel bildirim gönderir.
 *
 * Servise/sunucuya bağımlı DEĞİL — ihtiyaçları uygulamanın kendi
 * SharedPreferences'ından okur, bu yüzden uygulamadan çıkınca da
 * çalışmaya devam eder.
 */
object TamagochiNotifier {

    private const val PREFS = "pucks_tama_notif"
    private const val KEY_ENABLED = "enabled"
    private const val CHANNEL_ID = "pucks_tamagochi"
    private const val NOTIF_ID = 47120
    private const val WORK_NAME = "pucks_tamagochi_needs"

    /**
     * Only values strictly below 25 notify; exactly 25 does not.
     */
    private const val THRESHOLD = 25            // bu altı → bildirim
    /**
     * 6 h = 21,600,000 ms. It applies per need, so with a 3-hour period the same need is re-sent
     * at most every other run.
     */
    private const val RENOTIFY_MS = 6 * 60 * 60 * 1000L  // aynı ihtiyaca 6 saatte bir

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(c: Context): Boolean = prefs(c).getBoolean(KEY_ENABLED, false)

    // Açıkken 3 saatte bir; kapalıyken iş kaydı silinir.
    fun setEnabled(c: Context, on: Boolean) {
        // The flag is saved before the work is scheduled or cancelled.
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply()
        if (on) { ensureChannel(c); schedule(c) }
        else { WorkManager.getInstance(c).cancelUniqueWork(WORK_NAME) }
    }

    // App açılırken: kanalı garanti et + iş zaten planlıysa dokunma.
    fun init(c: Context) {
        ensureChannel(c)
        // Safe to call on every launch: KEEP leaves an already queued periodic job and its timing
        // untouched.
        if (isEnabled(c)) schedule(c)
    }

    private fun schedule(c: Context) {
        // The battery-not-low constraint can push runs past the 3-hour mark.
        val req = PeriodicWorkRequestBuilder<TamagochiNeedsWorker>(3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    // Şimdiki durumu + ölçülme anını saklar ki worker sonradan doğru hesaplasın.
    fun saveSnapshot(
        c: Context, name: String,
        hunger: Int, cleanliness: Int, happiness: Int, energy: Int, health: Int,
        sleepUntilMs: Long
    ) {
        prefs(c).edit()
            .putString("name", name)
            .putInt("hunger", hunger).putInt("cleanliness", cleanliness)
            .putInt("happiness", happiness).putInt("energy", energy)
            .putInt("health", health)
            .putLong("sleep_until", sleepUntilMs)
            .putLong("tick", System.currentTimeMillis())
            .apply()
    }

    // ---- Worker'ın çağırdığı hesaplama + bildirim ----

    fun evaluateAndNotify(c: Context) {
        if (!isEnabled(c)) return
        val p = prefs(c)
        val tick = p.getLong("tick", 0L)
        // A tick of 0 means saveSnapshot has never run.
        if (tick <= 0L) return                       // henüz hiç açılmadı
        val now = System.currentTimeMillis()
        // Uyuyorsa ihtiyaç artmıyor → bildirim yok.
        if (now < p.getLong("sleep_until", 0L)) return

        // Geçen süre kadar decay uygula.
        val deltaMin = ((now - tick) / 60000L).toInt().coerceAtLeast(0)
        // From 100, hunger first drops below 25 after 988 minutes (76 × 13).
        val h = (p.getInt("hunger", 100) - deltaMin / 13).coerceIn(0, 100)
        val cl = (p.getInt("cleanliness", 100) - deltaMin / 18).coerceIn(0, 100)
        val ha = (p.getInt("happiness", 100) - deltaMin / 20).coerceIn(0, 100)
        val en = (p.getInt("energy", 100) - deltaMin / 16).coerceIn(0, 100)
        // A missing or blank name falls back to "Tamagochi".
        val name = p.getString("name", "").orEmpty().ifBlank { "Tamagochi" }

        data class Need(val key: String, val value: Int, val msg: String)

        // En kritik (en düşük) ihtiyaç eşiğin altındaysa bildir.
        val mostUrgentNeed = listOf(
            Need("hunger", h, "$name acıktı \uD83C\uDF54 — beslemeyi unutma!"),
            Need("energy", en, "$name yorgun \uD83D\uDE34 — biraz uyku iyi gelir."),
            Need("cleanliness", cl, "$name kirlendi \uD83D\uDEC1 — banyo zamanı!"),
            Need("happiness", ha, "$name sıkıldı \uD83C\uDFAE — biraz oyna!")
        ).filter { it.value < THRESHOLD }.minByOrNull { it.value } ?: return

        val (key, _, msg) = mostUrgentNeed
        val lastKey = "last_$key"
        // A missing last_<key> reads as 0, so the first alert for a need always goes out.
        if (now - p.getLong(lastKey, 0L) < RENOTIFY_MS) return   // yakın zamanda zaten gönderdik
        // The time is stored before posting, so a post blocked by missing permission still starts
        // the 6-hour wait.
        p.edit().putLong(lastKey, now).apply()
        post(c, "PUCKS", msg)
    }

    // ---- Bildirim gönderimi ----

    private fun ensureChannel(c: Context) {
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            CHANNEL_ID, "Tamagochi", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Tamagochi'nin ihtiyaç hatırlatmaları" }
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    private fun post(c: Context, title: String, text: String) {
        // MainActivity by name: the app's launcher activity, opened on the pucks://tamagochi link.
        val tap = Intent().setClassName(c, "com.solletro.android.MainActivity").apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("pucks://tamagochi")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A fixed request code plus FLAG_UPDATE_CURRENT reuses one PendingIntent.
        val pending = PendingIntent.getActivity(
            c, NOTIF_ID, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(c, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            // Every alert uses the same ID, so a new one replaces the previous one.
            NotificationManagerCompat.from(c).notify(NOTIF_ID, n)
        } catch (_: SecurityException) { /* bildirim izni yok */ }
    }
}
