/*
 * Listens to posted notifications and active media sessions, follows one media controller and
 * pushes its now-playing state, position ticks, cover art and timed lyric lines to a device
 * through DeviceRepository; other notifications are filtered, throttled and forwarded as
 * notification payloads. Control enters through the listener callbacks: onListenerConnected starts
 * a 30-second scan loop, scanAndAttach picks the best controller, and attachController registers a
 * callback whose events feed handleMetadata. handleMetadata updates the shared companion fields,
 * sends metadata before the cover upload, and starts or reuses the position loop, the artwork
 * watchdog and the karaoke fetch and send loops, all in one IO coroutine scope. Several of these
 * coroutines read and write the same fields (currentTitle, lastTitle, the cached playback
 * position, artworkConfirmedKey), and cleanup cancels every job and closes the lyrics client when
 * the listener disconnects or the service is destroyed.
 */
package com.solletro.android.features.plugins

import android.app.Notification
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.solletro.shared.domain.repository.DeviceRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

/**
 * Medya oturumlarını ve bildirimleri dinleyen NotificationListenerService.
 * Çalan parçayı (başlık, sanatçı, albüm, süre, konum, kapak) ve senkron
 * sözleri cihaza iletir; seçili uygulamaların bildirimlerini de yönlendirir.
 */
class MediaNotificationService : NotificationListenerService() {

    /**
     * Process-wide state that can be read without a service reference: the service writes the
     * current track fields and calls the UI callbacks, and instance lets requestResync reach
     * whichever listener is connected.
     */
    companion object {
        private const val TAG = "MediaSvc"

        // Public erişim için global değerler
        var currentTitle     = ""
        var currentArtist    = ""
        var currentAlbum     = ""
        // UI güncellemesi için; thumbnail null gelebilir
        var onMediaChanged: ((title: String, artist: String, album: String, thumbnail: Bitmap?) -> Unit)? = null

        // Medya durdurulunca çağrılır.
        var onMediaStopped: (() -> Unit)? = null

        // Her pozisyon turunda (konum ms, süre ms) ile çağrılır.
        var onPositionTick: ((Long, Long) -> Unit)? = null
        /**
         * Last resolved cover bitmap; handleMetadata keeps the previous one when a same-title
         * update brings no artwork, but replaces it on a title change even when the new value is
         * null.
         */
        var currentThumbnail: Bitmap? = null

        // Notification listener bağlı mı?
        var isConnected = false
            /**
             * Only the service changes this: it is set true in onListenerConnected and false on
             * disconnect and in onDestroy.
             */
            private set

        // Bağlı servis örneği; requestResync() bununla forceResync() çağırır.
        @Volatile private var instance: MediaNotificationService? = null

        /** Mevcut medyayı tam tarama/yeniden bağlama yolundan geçirip yeniden gönderir. */
        fun requestResync() { instance?.forceResync() }

        // Thumbnail cache — Key: "$title::$artist" — Value: JPEG ByteArray
        private val thumbnailCache = LinkedHashMap<String, ByteArray>(21, 0.75f, false)
        /**
         * With accessOrder false the map keeps insertion order, so eviction in cacheThumbnail
         * removes the earliest inserted key, and reading an entry does not move it.
         */
        private const val THUMBNAIL_CACHE_MAX = 20

        /**
         * Synchronized on the companion, as is cacheThumbnail, because the artwork upload job and
         * the watchdog run on IO threads and may touch the map at the same time. Example key:
         * title "Song" and blank artist give "Song::".
         */
        @Synchronized
        fun getCachedThumbnail(title: String, artist: String): ByteArray? {
            val key = "$title::$artist"
            return thumbnailCache[key]
        }

        @Synchronized
        fun cacheThumbnail(title: String, artist: String, data: ByteArray) {
            val key = "$title::$artist"
            // Evicts only when the map is full and the key is new; caching an existing key
            // overwrites in place, so with 20 entries the size stays 20 and that key keeps its
            // original position.
            if (thumbnailCache.size >= THUMBNAIL_CACHE_MAX && !thumbnailCache.containsKey(key)) {
                val oldest = thumbnailCache.keys.firstOrNull()
                if (oldest != null) thumbnailCache.remove(oldest)
            }
            thumbnailCache[key] = data
            Log.d(TAG, "Thumbnail önbelleğe eklendi: '$key' (cache=${thumbnailCache.size}/$THUMBNAIL_CACHE_MAX)")
        }

        /**
         * Reads the secure setting that lists enabled listener components as one flattened string
         * and checks whether our package name occurs in it as a substring; a missing setting
         * counts as not granted.
         */
        fun isPermissionGranted(ctx: Context): Boolean {
            val flat = Settings.Secure.getString(
                ctx.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false
            return flat.contains(ctx.packageName)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a service or application context
         * rather than an activity.
         */
        fun openNotificationSettings(ctx: Context) {
            ctx.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        }

        // Zaman formatlama: 225000 ms → "3:45", 7350000 ms → "2:02:30"
        fun formatTime(ms: Long): String {
            // Integer division truncates partial seconds: 59999 ms becomes 59 s and is shown as
            // "0:59".
            val totalSec = ms / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, s)
            else "%d:%02d".format(m, s)
        }

        /** Karaoke teşhis satırı: fetch ve gönderim durumlarının birleşimi. */
        @Volatile var karaokeDbg: String = ""

        /**
         * Written by verifyNowPlayingStatus with a one-line summary of the device's reported
         * state, or with an error text; a flow lets a screen observe the latest value.
         */
        val deviceDebugStatus = MutableStateFlow("Media status not checked yet")
    }

    // ─── Durum değişkenleri ─────────────────────────────────────────────────
    private var emptyScansCount = 0
    /**
     * Title handleMetadata last processed. Comparing against it decides between a "track" send and
     * an "update" send, so clearing it forces the next metadata to be handled as a new track.
     */
    private var lastTitle       = ""
    /**
     * Kept across same-track updates that report no usable duration; positions are clamped to it
     * when it is positive.
     */
    private var lastDurationMs  = 0L   // metadata'dan alınan son geçerli süre
    private var scanJob: Job?           = null
    private var positionJob: Job?       = null
    /**
     * Delayed device-status check scheduled four seconds after each track change; the next change
     * cancels and replaces it.
     */
    private var positionResyncJob: Job? = null
    /**
     * rememberPlaybackPosition fills these three fields together (position, elapsedRealtime when
     * saved, speed), and cachedPlaybackPosition extrapolates from them when the session state
     * gives no usable position.
     */
    @Volatile private var lastPlaybackPositionMs = 0L
    @Volatile private var lastPlaybackPositionAt = 0L
    @Volatile private var lastPlaybackSpeed = 1f
    /**
     * elapsedRealtime of the last new-track detection; the position loop treats the 8 s after it
     * as the fresh-song window.
     */
    @Volatile private var trackChangeElapsed = 0L
    private var artUploadJob: Job?      = null
    private var durationFixJob: Job?    = null
    /**
     * Wall-clock time of the last notification that passed the throttle. It is set before the
     * title and text checks, so a notification dropped afterwards still opens a one-second window.
     */
    private var lastNotifForwardAt = 0L

    // ─── Kapak self-heal ─────────────────────────────────────────────────────
    // Watchdog her 3 sn'de cihazın kapağı bu şarkı için hazır bildirip
    // bildirmediğini kontrol eder; değilse kapağı yeniden yükler.
    private var artworkWatchdogJob: Job? = null
    // Cihazın kapağını onayladığı son medya anahtarı (title|artist|album).
    @Volatile private var artworkConfirmedKey: String = ""

    // ─── [KARAOKE] Senkronize sözler ────────────────────────────────────────
    private var karaokeJob: Job? = null
    private var lrcFetchJob: Job? = null
    /**
     * Replaced as a whole list and never mutated, so the karaoke loop can take a snapshot without
     * locking.
     */
    @Volatile private var lrcLines: List<Pair<Long, String>> = emptyList() // (zaman ms, metin)
    /**
     * artist|title of the track whose lyrics are loaded or being fetched; a fetch result is
     * dropped if this changed while it ran.
     */
    @Volatile private var lrcKey: String = ""
    @Volatile private var isPlaying = false
    /**
     * karaokeTrackChangedAt starts the 2 s quiet period, and karaokeResetRequested tells the
     * running karaoke loop to forget the index and time of the line it last sent.
     */
    @Volatile private var karaokeTrackChangedAt = 0L
    @Volatile private var karaokeResetRequested = false
    @Volatile private var karaokeEnabledCache = false
    private var karaokeEnabledCheckedAt = 0L
    /**
     * Fetch and send status texts; updateKaraokeDbg merges them into the companion's karaokeDbg.
     */
    @Volatile private var karaokeFetchDbg: String = ""
    @Volatile private var karaokeSendDbg: String = ""
    /**
     * Created on first use by lyricsClient; cleanup closes it and sets it to null.
     */
    private var lyricsHttpClient: HttpClient? = null

    /**
     * The followed controller and the callback registered on it; attachController swaps both, and
     * cleanup unregisters the callback.
     */
    private var controllerCallback: MediaController.Callback? = null
    private var activeController: MediaController? = null

    /**
     * Resolved from the Koin container on first use, so Koin must be started before the first
     * send.
     */
    private val repository: DeviceRepository by lazy {
        KoinJavaComponent.get<DeviceRepository>(DeviceRepository::class.java)
    }
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; every loop and every
     * network send in this class runs here on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Blank parts are dropped before joining, so a fetch status with an empty send status yields
     * only the fetch text, with no separator.
     */
    private fun updateKaraokeDbg() {
        karaokeDbg = listOf(karaokeFetchDbg, karaokeSendDbg)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
    }

    /**
     * Negative positions and speeds are clamped to 0; a speed of 0 marks a paused snapshot that
     * cachedPlaybackPosition will not advance.
     */
    private fun rememberPlaybackPosition(pos: Long, speed: Float) {
        lastPlaybackPositionMs = pos.coerceAtLeast(0L)
        lastPlaybackPositionAt = SystemClock.elapsedRealtime()
        lastPlaybackSpeed = speed.coerceAtLeast(0f)
    }

    /**
     * Example: position 60000 saved 3000 ms ago at speed 1.0 gives 63000, then clamped to
     * lastDurationMs when that is known. A snapshot never saved (savedAt 0) or a paused one
     * returns the base unchanged.
     */
    private fun cachedPlaybackPosition(): Long {
        val base = lastPlaybackPositionMs.coerceAtLeast(0L)
        val savedAt = lastPlaybackPositionAt
        val speed = lastPlaybackSpeed.coerceAtLeast(0f)
        if (savedAt <= 0L || speed <= 0f) return base

        val advanced = base + ((SystemClock.elapsedRealtime() - savedAt) * speed).toLong()
        return if (lastDurationMs > 0L) advanced.coerceIn(0L, lastDurationMs) else advanced.coerceAtLeast(0L)
    }

    /**
     * Builds the Ktor OkHttp client once and reuses it. Each timeout is 4.5 s, and expectSuccess
     * false makes non-2xx replies return as normal responses, so fetchSyncedLyrics can record the
     * status code instead of catching an exception.
     */
    private fun lyricsClient(): HttpClient {
        lyricsHttpClient?.let { return it }
        val client = HttpClient(OkHttp) {
            install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation)
            install(io.ktor.client.plugins.HttpTimeout) {
                requestTimeoutMillis = 4_500
                connectTimeoutMillis = 4_500
                socketTimeoutMillis = 4_500
            }
            expectSuccess = false
        }
        lyricsHttpClient = client
        return client
    }

    // ─── Yaşam döngüsü ───────────────────────────────────────────────────────

    override fun onListenerConnected() {
        // Publishing instance lets the companion's requestResync reach this service; the scan loop
        // then keeps running for the whole connection.
        super.onListenerConnected()
        isConnected = true
        instance = this
        Log.d(TAG, "✅ NotificationListenerService BAĞLANDI")
        startScanLoop()
    }

    /**
     * instance is cleared only if it still refers to this object, so a newer connected instance
     * stays set. cleanup stops all jobs first; notifyStopped then queues its stop send as a new
     * child of the scope.
     */
    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isConnected = false
        if (instance === this) instance = null
        Log.w(TAG, "⚠️ NotificationListenerService BAĞLANTI KESİLDİ")
        cleanup()
        notifyStopped()
    }

    /**
     * Yeniden senkron: scanAndAttach + handleMetadata + (gerekirse) startPositionLoop.
     */
    fun forceResync() {
        // The work runs in the scope, so the scan and the metadata handling stay off the caller's
        // thread.
        scope.launch {
            try {
                scanAndAttach()
                val ctrl = activeController ?: run {
                    Log.w(TAG, "forceResync: aktif controller yok")
                    return@launch
                }
                // With lastTitle cleared, handleMetadata sees a title change, so the full "track"
                // send, the cover upload and the delayed status check all run again.
                lastTitle = "" // tetikle: re-handleMetadata
                ctrl.metadata?.let { handleMetadata(it, ctrl) }
                // The position loop is restarted only when it is not already running, so its seek
                // and send state is not reset for nothing.
                if (positionJob?.isActive != true) startPositionLoop()
                Log.d(TAG, "forceResync: yeniden gonderildi '$currentTitle'")
            } catch (e: Exception) {
                Log.w(TAG, "forceResync hata: ${e.message}")
            }
        }
    }

    /**
     * Media-session notifications trigger a rescan and are never forwarded; every other
     * notification goes through the forwarding filters.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return

        // Medya oturumu bildirimi geldiyse oturumları hemen yeniden tara.
        val extras = sbn.notification?.extras
        // The literal is the platform's Notification.EXTRA_MEDIA_SESSION key, which
        // buildControllersFromNotifications also reads to get session tokens.
        val isMediaSession = extras?.containsKey("android.mediaSession") == true
        if (isMediaSession) {
            Log.d(TAG, "Medya bildirimi: ${sbn.packageName}")
            scope.launch { scanAndAttach() }
            return
        }

        // Diğer bildirimler (plugin açıksa) cihaza yönlendirilir.
        forwardNotificationToEsp(sbn)
    }

    /**
     * Kullanıcı bildirimlerini cihaza yönlendirir. Kendi paketimiz, ongoing ve
     * foreground service bildirimleri atlanır; 1 sn throttle uygulanır.
     */
    private fun forwardNotificationToEsp(sbn: StatusBarNotification) {
        // Filters run in this order: the enabled switch, the allow-list, our own package, the
        // ongoing and foreground-service flags, the throttle, and finally blank content.
        val notifPrefs = getSharedPreferences(BildirimAyarlari.PREFS, MODE_PRIVATE)
        if (!notifPrefs.getBoolean("enabled", false)) return

        // Boş liste = tüm paketler
        val allowedApps = notifPrefs.getStringSet("selected_apps", emptySet()) ?: emptySet()
        // An empty selection lets every package through; a selection of {a, b} drops notifications
        // from any other package.
        if (allowedApps.isNotEmpty() && sbn.packageName !in allowedApps) return

        // Kendi app'imizden gelen bildirimler forward edilmez.
        if (sbn.packageName == packageName) return

        val notif = sbn.notification ?: return
        if ((notif.flags and Notification.FLAG_ONGOING_EVENT) != 0) return
        if ((notif.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0) return

        val nowMs = System.currentTimeMillis()
        // Example: notifications at t=1000 and t=1800 ms send only the first; one at t=2100 passes
        // again.
        if (nowMs - lastNotifForwardAt < 1000) return
        lastNotifForwardAt = nowMs

        val extras = notif.extras ?: return
        val rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val rawText  = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

        // Nothing is forwarded when both title and text are blank.
        if (rawTitle.isBlank() && rawText.isBlank()) return

        // ── Mahremiyet modu: başlık kısaltılır, gövde gönderilmez ─────────
        val privacyMode = notifPrefs.getBoolean("privacy_mode", false)
        // Privacy mode keeps at most the first 30 characters of the title and sends an empty body.
        val title = if (privacyMode) rawTitle.take(30) else rawTitle
        val text = if (privacyMode) "" else rawText

        // App etiketi
        val pm = applicationContext.packageManager
        // Falls back to the raw package name when the label lookup throws.
        val appName = try {
            val info = pm.getApplicationInfo(sbn.packageName, 0)
            pm.getApplicationLabel(info).toString()
        } catch (_: Exception) {
            sbn.packageName
        }

        // Display settings default to 6000 ms, size 1 and style 0, and go into the payload
        // unchanged.
        val showDuration = notifPrefs.getLong("duration_ms", 6000L)
        val size = notifPrefs.getInt("notif_size", 1)
        val style = notifPrefs.getInt("notif_style", 0)

        // The bitmap is handed to NotificationPayloadBuilder with 48 as its size argument; when no
        // icon is found the payload carries null bytes.
        val largeIcon = extractNotificationIcon(notif, sbn.packageName)
        val iconJpeg: ByteArray? = largeIcon?.let {
            NotificationPayloadBuilder.iconBytesFromBitmap(it, 48)
        }

        val payload = NotificationPayloadBuilder.build(
            appName,
            title,
            text,
            sbn.packageName,
            showDuration,
            size,
            style,
            iconJpeg
        )
        Log.d(TAG, "[Notif] ${payload.appName}: ${payload.title} (icon=${payload.iconBytes != null}, size=${payload.notifSize}, style=${payload.notifStyle})")

        // The network work moves to the scope; the suspend overload with the same name uploads the
        // icon before it sends the text.
        scope.launch {
            forwardNotificationToEsp(payload)
        }
    }

    /**
     * Bildirimden ikon çıkarır: önce konuşma/mesaj kişisi, sonra büyük ikon,
     * en son uygulamanın launcher ikonu.
     */
    private fun extractNotificationIcon(notif: Notification, packageName: String): Bitmap? {
        // Tries the messaging sender avatar, then the large icon, then the app icon drawn with a
        // 48 px fallback size; the first non-null bitmap wins.
        extractConversationIcon(notif)?.let { return it }

        extractLargeNotificationIcon(notif)?.let { return it }

        try {
            val iconDrawable = applicationContext.packageManager.getApplicationIcon(packageName)
            drawableToBitmap(iconDrawable, 48)?.let { return it }
        } catch (_: Exception) {}

        return null
    }

    private fun extractConversationIcon(notif: Notification): Bitmap? {
        val extras = notif.extras ?: return null
        // The message senders and the messaging person are read only on API 28 and later, where
        // those fields exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val messagingMessages = Notification.MessagingStyle.Message
                .getMessagesFromBundleArray(extras.getParcelableArray(Notification.EXTRA_MESSAGES))
            // Walks the messages from newest to oldest, so the most recent sender with an icon
            // supplies the avatar.
            for (i in messagingMessages.indices.reversed()) {
                iconToBitmap(messagingMessages[i].senderPerson?.icon, 64)?.let { return it }
            }
            iconToBitmap((extras.get(Notification.EXTRA_MESSAGING_PERSON) as? Person)?.icon, 64)
                ?.let { return it }
        }
        return null
    }

    private fun extractLargeNotificationIcon(notif: Notification): Bitmap? {
        val extras = notif.extras ?: return null

        // Sources are tried in order: EXTRA_LARGE_ICON_BIG, then getLargeIcon(), then
        // EXTRA_LARGE_ICON.
        bitmapFromExtras(extras, Notification.EXTRA_LARGE_ICON_BIG, 64)?.let { return it }
        iconToBitmap(notif.getLargeIcon(), 64)?.let { return it }
        bitmapFromExtras(extras, Notification.EXTRA_LARGE_ICON, 64)?.let { return it }

        return null
    }

    /**
     * An extra may be stored as a Bitmap, Drawable or Icon, so each type is converted; any other
     * type, or a missing key, yields null.
     */
    private fun bitmapFromExtras(extras: Bundle, key: String, fallbackSize: Int): Bitmap? {
        return when (val value = extras.get(key)) {
            is Bitmap -> value
            is Drawable -> drawableToBitmap(value, fallbackSize)
            is Icon -> iconToBitmap(value, fallbackSize)
            else -> null
        }
    }

    /**
     * Any exception from loading the drawable becomes null, so the caller moves on to its next
     * source.
     */
    private fun iconToBitmap(icon: Icon?, fallbackSize: Int): Bitmap? {
        if (icon == null) return null
        return try {
            drawableToBitmap(icon.loadDrawable(applicationContext), fallbackSize)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses the drawable's intrinsic size when it is positive, otherwise fallbackSize; a drawable
     * reporting -1 for both dimensions with fallbackSize 64 becomes a 64x64 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable?, fallbackSize: Int): Bitmap? {
        if (drawable == null) return null
        return try {
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else fallbackSize
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else fallbackSize
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, w, h)
            drawable.draw(canvas)
            bmp
        } catch (_: Exception) {
            null
        }
    }

    /**
     * http and https are read with URL.openStream, and content, file and android.resource through
     * the content resolver. Blank input, other schemes and any exception give null, and
     * BitmapFactory also returns null for data it cannot decode.
     */
    private fun decodeBitmapFromUri(uriString: String?): Bitmap? {
        if (uriString.isNullOrBlank()) return null
        return try {
            val uri = Uri.parse(uriString)
            when (uri.scheme?.lowercase()) {
                "http", "https" -> URL(uriString).openStream().use { BitmapFactory.decodeStream(it) }
                "content", "file", "android.resource" -> {
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.d(TAG, "Artwork URI okunamadi: $uriString (${e.message})")
            null
        }
    }

    /**
     * Picks this package's first posted media-session notification and takes its large icon; if
     * reading activeNotifications throws, the result is null.
     */
    private fun extractActiveNotificationArtwork(packageName: String): Bitmap? {
        val mediaNotification = try {
            activeNotifications
                ?.asSequence()
                ?.filter { it.packageName == packageName }
                ?.firstOrNull { it.notification?.extras?.containsKey("android.mediaSession") == true }
        } catch (_: Exception) {
            null
        } ?: return null
        val notif = mediaNotification.notification ?: return null
        return extractLargeNotificationIcon(notif)
    }

    /**
     * Metadata'dan kapak bitmap'i çıkar: gömülü bitmap'ler, URI'ler ve
     * son olarak aktif medya bildiriminin büyük ikonu denenir.
     */
    private fun resolveArtwork(meta: MediaMetadata, packageName: String): Bitmap? {
        // Embedded bitmaps are tried before URIs, so a URI is only read, possibly over the
        // network, when the metadata carries no bitmap.
        meta.getBitmap(MediaMetadata.METADATA_KEY_ART)?.let {
            Log.d(TAG, "Artwork kaynagi: METADATA_KEY_ART")
            return it
        }
        meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)?.let {
            Log.d(TAG, "Artwork kaynagi: METADATA_KEY_ALBUM_ART")
            return it
        }
        meta.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)?.let {
            Log.d(TAG, "Artwork kaynagi: METADATA_KEY_DISPLAY_ICON")
            return it
        }

        val uris = listOf(
            meta.getString(MediaMetadata.METADATA_KEY_ART_URI),
            meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI),
            meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI),
        )
        // Stops at the first URI that decodes, so a failing ART_URI falls through to ALBUM_ART_URI
        // and then DISPLAY_ICON_URI.
        uris.firstNotNullOfOrNull { uri -> decodeBitmapFromUri(uri) }?.let {
            Log.d(TAG, "Artwork kaynagi: URI")
            return it
        }

        extractActiveNotificationArtwork(packageName)?.let {
            Log.d(TAG, "Artwork kaynagi: active notification")
            return it
        }

        return null
    }

    /**
     * Bitmap'i kare olarak orta kırpar, [size]x[size] boyutuna scale eder,
     * JPEG olarak sıkıştırır ve ByteArray döner.
     */
    private fun compressIcon(src: Bitmap, size: Int): ByteArray {
        // Orta kare kırp
        val side = minOf(src.width, src.height)
        val x = (src.width  - side) / 2
        val y = (src.height - side) / 2
        val cropped = Bitmap.createBitmap(src, x, y, side, side)

        // Scale
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, true)
        if (cropped !== src) cropped.recycle()

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        if (scaled !== src) scaled.recycle()
        return out.toByteArray()
    }

    /**
     * When the followed player's notification is removed, waits 500 ms and rescans, which may
     * attach another controller or count an empty scan. A null sbn with no active controller also
     * compares equal and triggers a rescan.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn?.packageName == activeController?.packageName) {
            scope.launch {
                delay(500)
                scanAndAttach()
            }
        }
    }

    /**
     * cleanup stops every job here; no stop message is sent and instance is left as it was.
     */
    override fun onDestroy() {
        super.onDestroy()
        isConnected = false
        cleanup()
    }

    // ─── Aktif oturum tara ───────────────────────────────────────────────────

    private fun startScanLoop() {
        // Cancelling the earlier loop keeps a single scan loop; the first scan runs at once, then
        // one every 30 s.
        scanJob?.cancel()
        scanJob = scope.launch {
            while (isActive) {
                scanAndAttach()
                delay(30_000) // 30 sn
            }
        }
    }

    private fun scanAndAttach() {
        // Called from several scope coroutines; without the listener grant, the session queries
        // below would throw a SecurityException, so the scan returns early.
        if (!isPermissionGranted(this)) {
            Log.w(TAG, "İzin yok, tarama atlandı")
            return
        }

        try {
            val mgr = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            // getActiveSessions checks this component to decide whether we may see other apps'
            // sessions.
            val comp = ComponentName(this, MediaNotificationService::class.java)

            // ── STRATEJİ 1: getActiveSessions ─────────────────────────────────
            var controllers: List<MediaController> = try {
                mgr.getActiveSessions(comp)
            } catch (se: SecurityException) {
                Log.w(TAG, "getActiveSessions izin hatası: ${se.message}")
                emptyList()
            }

            // ── STRATEJİ 2: Bildirimlerden controller oluştur ─────────────────
            // getActiveSessions boş dönerse aktif bildirimlerdeki token'dan
            // MediaController yapıyoruz.
            if (controllers.isEmpty()) {
                Log.d(TAG, "Strateji-1 boş, activeNotifications'a bakılıyor...")
                // Fallback: builds controllers from the session tokens carried by active media
                // notifications.
                controllers = buildControllersFromNotifications(mgr, comp)
            }

            Log.d(TAG, "Bulunan controller sayısı: ${controllers.size}")
            if (controllers.isEmpty()) {
                // 5 ardışık boş taramada durdur.
                emptyScansCount++
                val requiredEmpty = 5
                // A stop fires only after 5 consecutive empty scans, and only if a track was
                // showing. At one scan per 30 s that is about two minutes, or sooner when
                // notification events add extra scans.
                if (emptyScansCount >= requiredEmpty && lastTitle.isNotEmpty()) {
                    Log.d(TAG, "Oturum $emptyScansCount taramadır yok, durduruluyor")
                    lastTitle = ""
                    emptyScansCount = 0
                    notifyStopped()
                }
                return
            }
            // Any non-empty scan resets the empty-scan count.
            emptyScansCount = 0

            // Öncelik sırası: oynuyor > başlığı olan > ilk
            val best = controllers.firstOrNull {
                it.playbackState?.state == PlaybackState.STATE_PLAYING
            } ?: controllers.firstOrNull {
                // If nothing is playing and no controller has a title, the first controller in
                // list order is used.
                it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) != null
            } ?: controllers.first()

            // Tarama turunda başlık değiştiyse metadata'yı yeniden işle.
            val bestTitle = best.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
            Log.d(TAG, "Seçilen controller: ${best.packageName} state=${best.playbackState?.state} title=$bestTitle")
            // Only a non-blank title that differs from lastTitle is reprocessed here. When a new
            // controller is also attached below, attachController handles the same metadata again,
            // and that second pass counts as an update.
            if (bestTitle.isNotBlank() && bestTitle != lastTitle) {
                best.metadata?.let { handleMetadata(it, best) }
            }

            // Controllers are compared by session token because scans build new MediaController
            // objects each time.
            if (best.sessionToken != activeController?.sessionToken) {
                attachController(best)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Tarama hatası: ${e.message}")
        }
    }

    /**
     * activeNotifications içindeki medya bildirimlerinin extras'ından
     * MediaSession token'larını alıp MediaController listesi oluşturur.
     * getActiveSessions(componentName) boş döndüğünde buna yedek olarak kullanılır.
     */
    private fun buildControllersFromNotifications(
        mgr: MediaSessionManager,
        comp: ComponentName
    ): List<MediaController> {
        // Each token is wrapped in its own MediaController; a token that fails is skipped
        // silently, and a failure while reading notifications returns the controllers built so
        // far.
        val result = mutableListOf<MediaController>()
        try {
            val notifs = activeNotifications ?: return result
            for (sbn in notifs) {
                val token = sbn.notification?.extras?.let { bundle ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API 33 added the typed getParcelable; older versions use the deprecated
                        // untyped call.
                        bundle.getParcelable(
                            Notification.EXTRA_MEDIA_SESSION,
                            MediaSession.Token::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        bundle.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION)
                    }
                }
                if (token != null) {
                    try {
                        result.add(MediaController(this, token))
                        Log.d(TAG, "Bildirimden controller eklendi: ${sbn.packageName}")
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Bildirim tarama hatası: ${e.message}")
        }
        return result
    }

    // ─── Controller bağla ────────────────────────────────────────────────────

    private fun attachController(ctrl: MediaController) {
        // The old callback is removed from the old controller before replacement, so only one
        // controller delivers events; the position loop is cancelled here and restarted at the
        // end.
        controllerCallback?.let { activeController?.unregisterCallback(it) }
        positionJob?.cancel()

        activeController = ctrl

        // The callback runs on the main looper, and each method moves any slow work into the
        // scope.
        val cb = object : MediaController.Callback() {

            // Metadata değişti: şarkı geçti / metadata güncellendi
            override fun onMetadataChanged(meta: MediaMetadata?) {
                meta ?: return
                scope.launch { handleMetadata(meta, ctrl) }
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                val st = state?.state ?: PlaybackState.STATE_NONE
                // A stop or none state only schedules a stop. After 2 s it is sent only if the
                // state is still stopped, none or missing and the same title is still current, so
                // a short stop between tracks does not clear the display.
                if ((st == PlaybackState.STATE_STOPPED || st == PlaybackState.STATE_NONE) && currentTitle.isNotBlank()) {
                    val titleAtStop = currentTitle
                    scope.launch {
                        // Kısa bir bekleme sonrası hâlâ aynı şarkıda durmuşsa stop gönder
                        delay(2_000)
                        val nowState = activeController?.playbackState?.state
                        val stillStopped = nowState == null || nowState == PlaybackState.STATE_STOPPED || nowState == PlaybackState.STATE_NONE
                        if (stillStopped && currentTitle == titleAtStop) {
                            lastTitle = ""
                            emptyScansCount = 0
                            notifyStopped()
                        }
                    }
                }
                // Metadata bazı uygulamalarda geç geldiği için başlık yoksa yeniden oku
                if (currentTitle.isBlank()) {
                    ctrl.metadata?.let { scope.launch { handleMetadata(it, ctrl) } }
                }
                if (positionJob?.isActive != true) {
                    startPositionLoop()
                }
                // STATE_STOPPED counts as paused here but STATE_NONE does not, so isPlaying stays
                // true for none.
                val isPaused = st == PlaybackState.STATE_PAUSED || st == PlaybackState.STATE_STOPPED
                isPlaying = !isPaused
                if (currentTitle.isNotBlank()) {
                    val stPos = (state?.position ?: 0L).coerceAtLeast(0L)
                    val rawSpeed = state?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                    // Paused states report speed 0; while playing, a speed below 0.05 is treated
                    // as 1.0, so a reported 0.0 becomes 1.0.
                    val stSpeed = if (isPaused) 0f else (if (rawSpeed < 0.05f) 1f else rawSpeed)
                    rememberPlaybackPosition(stPos, stSpeed)
                    // Ready means the device confirmed exactly this title|artist|album key; known
                    // also covers a local thumbnail that the device has not confirmed yet.
                    val mediaKey = "$currentTitle|$currentArtist|$currentAlbum"
                    val artworkReady = artworkConfirmedKey == mediaKey
                    val artworkKnown = artworkReady || currentThumbnail != null
                    scope.launch {
                        sendNowPlaying(stPos, isPaused, stSpeed, artworkKnown, artworkReady)
                    }
                }
            }

            // activeController is cleared only if it is still this session, so a controller
            // attached since then is kept; the next scan picks a replacement.
            override fun onSessionDestroyed() {
                ctrl.unregisterCallback(this)
                if (activeController?.sessionToken == ctrl.sessionToken) {
                    activeController = null
                    positionJob?.cancel()
                }
            }
        }

        // An explicit main-looper Handler is given because attachController is only reached from
        // scope IO threads, which have no Looper of their own.
        ctrl.registerCallback(cb, Handler(Looper.getMainLooper()))
        controllerCallback = cb

        // Metadata present now is handled at once; otherwise there is a single retry after 1 s,
        // and later changes arrive through onMetadataChanged.
        if (ctrl.metadata != null) {
            handleMetadata(ctrl.metadata!!, ctrl)
        } else {
            // Metadata henüz yoksa kısa süre sonra tekrar dene
            scope.launch {
                delay(1_000)
                ctrl.metadata?.let { handleMetadata(it, ctrl) }
            }
        }
        // A missing playback state counts as playing, because both comparisons with null are
        // unequal.
        isPlaying = ctrl.playbackState?.state != PlaybackState.STATE_PAUSED && ctrl.playbackState?.state != PlaybackState.STATE_STOPPED
        startPositionLoop()
        ensureArtworkWatchdog()
    }

    /**
     * Metadata'yı işler: global değerleri günceller, UI'ya bildirir ve cihaza
     * gönderir. Yeni şarkıda önce metadata, ardından kapak yüklemesi yapılır.
     */
    private fun handleMetadata(meta: MediaMetadata, ctrl: MediaController) {
        // A missing or blank title aborts the whole update, so nothing is sent for metadata
        // without a title.
        val title = meta.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?.takeIf { it.isNotBlank() } ?: return

        // Sanatçı fallback: ARTIST yoksa ALBUM_ARTIST/AUTHOR dene.
        val rawArtist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?.takeIf { it.isNotBlank() }
            ?: meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?.takeIf { it.isNotBlank() }
            ?: meta.getString(MediaMetadata.METADATA_KEY_AUTHOR)
                ?.takeIf { it.isNotBlank() }
            ?: ""

        val rawAlbum = meta.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty()
        // Durations of 3000 ms or less count as absent: 0 or 2500 become 0, and effectiveDuration
        // then falls back to the earlier lastDurationMs.
        val durationMs = meta.getLong(MediaMetadata.METADATA_KEY_DURATION).takeIf { it > 3000 } ?: 0L

        if (durationMs > 0) lastDurationMs = durationMs
        val effectiveDuration = if (durationMs > 0) durationMs else lastDurationMs

        // resolveArtwork may read files or the network, so this method runs on scope threads;
        // every caller launches it in the scope or is already inside it.
        val thumbnail = resolveArtwork(meta, ctrl.packageName)

        // Pozisyon: PlaybackState'ten lastPositionUpdateTime ile ileri tahmin.
        val ps = ctrl.playbackState
        // Example: position 30000 last updated 2000 ms ago at speed 1.0 gives 32000. A missing
        // state or negative position gives 0, and a zero speed keeps the raw position.
        val initPos = when {
            ps == null || ps.position < 0 -> 0L
            else -> {
                val speed = ps.playbackSpeed.coerceAtLeast(0f)
                val updTime = ps.lastPositionUpdateTime
                if (speed > 0f && updTime > 0L) {
                    val elapsed = SystemClock.elapsedRealtime() - updTime
                    (ps.position + (elapsed * speed).toLong()).coerceAtLeast(0L)
                } else {
                    ps.position
                }
            }
        }
        // Speed stored for later extrapolation: values below 0.05 become 1.0, and a missing state
        // gives 1.0.
        val initSpeedClamped = ps?.let { state ->
            state.playbackSpeed.coerceAtLeast(0f).let { value -> if (value < 0.05f) 1f else value }
        } ?: 1f
        rememberPlaybackPosition(initPos, initSpeedClamped)

        // Only a different title counts as a new track; the same title with a new artist or album
        // is sent as an update.
        val change = title != lastTitle
        lastTitle = title
        currentTitle = title
        currentArtist = rawArtist
        currentAlbum = rawAlbum
        // Aynı şarkıda kapak bulunamazsa önceki kapak korunur.
        if (change || thumbnail != null) currentThumbnail = thumbnail

        Log.d(TAG, "🎵 Medya: '$title' - '$rawArtist' dur=${formatTime(effectiveDuration)} pos=${formatTime(initPos)} changed=$change")
        // Invoked on a scope IO thread, so UI listeners must switch to the main thread themselves.
        onMediaChanged?.invoke(title, rawArtist, rawAlbum, currentThumbnail)

        val mediaKey = "$title|$rawArtist|$rawAlbum"
        val artworkReadyAtSend = artworkConfirmedKey == mediaKey
        // Computed after currentThumbnail was updated, so on a new track it reflects only this
        // track's art or an earlier device confirmation of the same key.
        val artworkKnownAtSend = artworkReadyAtSend || thumbnail != null || currentThumbnail != null

        // Position loop önce kur (pos doğru olsun)
        if (positionJob?.isActive != true) {
            // activeController is set before the loop starts because the loop exits at once when
            // it finds it null.
            activeController = ctrl
            startPositionLoop()
        }
        ensureArtworkWatchdog()

        // [KARAOKE] Şarkı için senkron sözleri başlat (arka planda, bloklamaz)
        startKaraokeForTrack(title, rawArtist, effectiveDuration)

        // For the same title only an "update" with the extrapolated position is sent; there is no
        // cover upload, duration retry or status check.
        if (!change) {
            // Aynı şarkı içi güncelleme — basit "update" yollanır.
            scope.launch {
                try {
                    val speed = activeController?.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                    repository.sendNowPlayingFull(title, rawArtist, rawAlbum, initPos, effectiveDuration, "update", speed, artworkKnownAtSend, artworkReadyAtSend)
                } catch (_: Exception) {
                }
            }
            return
        }

        // ─── Yeni şarkı başladı ─────────────────────────────────────────────
        artUploadJob?.cancel()
        durationFixJob?.cancel()
        // Starts the fresh-song window that the position loop uses to ramp positions.
        trackChangeElapsed = SystemClock.elapsedRealtime()

        // 0..15000 ms arası konum "şarkı yeni başladı" sayılır; değilse 0 gönderilir.
        val freshTrackPos = if (initPos in 0L..15_000L) initPos else 0L
        // Önce metadata, ardından kapak yüklemesi.
        val metadataJob = scope.launch {
            try {
                val speed = activeController?.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                // Artwork is reported as known when a bitmap was resolved, but never as ready,
                // since the upload has not happened yet.
                repository.sendNowPlayingFull(title, rawArtist, rawAlbum, freshTrackPos, effectiveDuration, "track", speed, thumbnail != null, false, true)
                Log.d(TAG, "[PhoneMedia] sent metadata pos=${formatTime(freshTrackPos)}")
            } catch (e: Exception) {
                Log.w(TAG, "Track gönderi hatası: ${e.message}")
            }
        }

        // Speed is captured now, so the follow-up update after the upload carries the speed at
        // track start.
        val statusSpeedAtUpload = activeController?.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1f

        // Arka planda kapak upload: metadata gönderildikten sonra.
        artUploadJob = scope.launch {
            // join puts the cover after the metadata send. The currentTitle checks before and
            // after building the thumbnail drop the upload if the track changed in the meantime.
            metadataJob.join()
            if (thumbnail == null || currentTitle != title) return@launch
            try {
                // The cache is keyed by title and artist, so a song played again reuses its stored
                // JPEG without rebuilding it.
                val img = getCachedThumbnail(title, rawArtist)
                    ?: buildThumbnailWithOverlay(thumbnail, initPos, effectiveDuration).also {
                        cacheThumbnail(title, rawArtist, it)
                    }
                if (currentTitle != title) return@launch
                repository.uploadNowPlayingArt(img, mediaKey)
                repository.sendNowPlayingFull(title, rawArtist, rawAlbum, freshTrackPos, effectiveDuration, "update", statusSpeedAtUpload, true, true, true)
            } catch (e: Exception) {
                Log.w(TAG, "Kapak yükleme hatası: ${e.message}")
            }
        }

        // Duration yoksa arka planda tekrar al ve ilgili değerleri güncelle.
        if (effectiveDuration <= 0L) {
            // A single retry after 3 s: the update is sent only if metadata now reports more than
            // 3000 ms and the same title is still current.
            durationFixJob = scope.launch {
                delay(3_000)
                val fixedDur = ctrl.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)
                    ?.takeIf { it > 3000L } ?: return@launch
                if (currentTitle != title) return@launch
                lastDurationMs = fixedDur
                try {
                    val speed = ctrl.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                    repository.sendNowPlayingFull(title, rawArtist, rawAlbum, cachedPlaybackPosition(), fixedDur, "update", speed, currentThumbnail != null, artworkConfirmedKey == mediaKey)
                } catch (_: Exception) {
                }
            }
        }

        // Şarkı değişiminden sonra cihazın gerçek durumunu doğrula.
        positionResyncJob?.cancel()
        // Four seconds after a track change, the device status is checked, provided that title is
        // still current.
        positionResyncJob = scope.launch {
            delay(4_000)
            if (currentTitle == title) verifyNowPlayingStatus(sentTitle = title, sentArtist = currentArtist)
        }
    }

    private suspend fun verifyNowPlayingStatus(sentTitle: String, sentArtist: String) {
        try {
            // A null status ends the check with no change to deviceDebugStatus.
            val status = repository.getNowPlayingStatus() ?: return

            // Kaynak web'de takılı ve bayatsa kaynağı telefona al,
            // metadata + (varsa önbellekteki) kapağı yeniden gönder.
            if (status.lastBlockReason == "app_not_preferred"
                && !(status.isPlaying && status.lastUpdateMsAgo in 0..30_000L)) {
                // Reached when the device blocked our data as app_not_preferred and is not playing
                // something updated in the last 30 s; a lastUpdateMsAgo of 45000 counts as stale.
                Log.d(TAG, "[PhoneMedia] kaynak web'de takılı + bayat → telefona geçiliyor")
                runCatching { repository.setMediaSource("app") }

                // Uses the raw session position, not an extrapolated one.
                val st = activeController?.playbackState
                val pos = st?.position ?: 0L
                val speed = st?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                runCatching {
                    repository.sendNowPlayingFull(sentTitle, sentArtist, currentAlbum, pos, lastDurationMs, "track", speed, true, false, true)
                }
                // The cover is resent only if it is already in the thumbnail cache; nothing is
                // rebuilt here.
                getCachedThumbnail(sentTitle, sentArtist)?.let { bytes ->
                    runCatching {
                        repository.uploadNowPlayingArt(bytes, "$sentTitle|$sentArtist|$currentAlbum")
                        repository.sendNowPlayingFull(sentTitle, sentArtist, currentAlbum, pos, lastDurationMs, "update", speed, true, true, true)
                    }
                }
                deviceDebugStatus.value = "Kaynak telefona alındı (web bayattı)"
                return
            }

            // Mismatch means we sent a non-blank title or artist and the device reports it blank;
            // different non-blank values still count as OK.
            val mismatch = (sentTitle.isNotBlank() && status.title.isBlank()) || (sentArtist.isNotBlank() && status.artist.isBlank())
            val summary = buildString {
                append(if (mismatch) "MISMATCH" else "OK")
                append(" title='${status.title}'")
                append(" artist='${status.artist}'")
                append(" source='${status.activeSourceId}'")
                append(" style=${status.style}")
                append(" artwork=${status.hasArtwork}/${status.artworkReady}")
                if (status.lastBlockReason.isNotBlank()) append(" blocked='${status.lastBlockReason}'")
            }
            deviceDebugStatus.value = summary
            Log.d(TAG, "[PhoneMedia] /api/now_playing_status $summary")
        } catch (e: Exception) {
            deviceDebugStatus.value = "STATUS ERROR: ${e.message ?: e.javaClass.simpleName}"
            Log.w(TAG, "[PhoneMedia] /api/now_playing_status failed", e)
        }
    }

    // ─── Pozisyon döngüsü ─────────────────────────────────────────────────────

    private fun startPositionLoop() {
        // Cancelling first keeps a single loop. The loop also ends by itself when activeController
        // becomes null.
        positionJob?.cancel()
        positionJob = scope.launch {
            // Per-loop state: time of the last send, the last paused flag, and the raw position
            // and time from the previous tick for seek detection, where -1 means there is no
            // previous tick.
            var lastSent = 0L
            var lastPausedState: Boolean? = null
            // Seek tespiti için: önceki turda okunan ham pozisyon + zaman
            var prevRawPos = -1L
            var prevTickTime = 0L
            val seekThreshold = 3_000L  // 3 sn fark varsa seek olmuştur
            while (isActive) {
                // break, not continue: a null controller ends the loop, and the next attach or
                // handleMetadata starts a new one.
                val ctrl = activeController ?: break
                val ps = ctrl.playbackState
                // Only paused and stopped count as paused here; every other state, including a
                // missing one, counts as playing.
                val paused = ps?.state == PlaybackState.STATE_PAUSED
                    || ps?.state == PlaybackState.STATE_STOPPED
                isPlaying = !paused

                // Başlık henüz yoksa metadata'yı bekle
                if (currentTitle.isBlank()) {
                    // Polls the metadata every 2 s until a title appears, sending nothing
                    // meanwhile.
                    ctrl.metadata?.let { meta ->
                        val t = meta.getString(MediaMetadata.METADATA_KEY_TITLE)
                        if (!t.isNullOrBlank()) handleMetadata(meta, ctrl)
                    }
                    delay(2_000)
                    continue
                }

                // Şarkı değişimini metadata üzerinden de periyodik kontrol et
                // (metadata callback'i gecikebilir).
                ctrl.metadata?.let { meta ->
                    val liveTitle = meta.getString(MediaMetadata.METADATA_KEY_TITLE)
                    val liveArtist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST)
                        ?: meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                    // A changed title, or the same title with a different non-blank artist, goes
                    // to handleMetadata; only the title change starts a new track there.
                    if (!liveTitle.isNullOrBlank()) {
                        if (liveTitle != currentTitle) {
                            handleMetadata(meta, ctrl)
                        } else if (!liveArtist.isNullOrBlank() && liveArtist != currentArtist) {
                            // Aynı başlık, farklı sanatçı
                            handleMetadata(meta, ctrl)
                        }
                    }
                }

                val rawPos = (ps?.position ?: 0L).coerceAtLeast(0L)
                val rate = (ps?.playbackSpeed ?: 1f).coerceAtLeast(0f).let { if (it < 0.05f) 1f else it }

                val now = SystemClock.elapsedRealtime()
                val lastUpd = ps?.lastPositionUpdateTime ?: 0L
                // Extrapolation is used only while playing and when the last update is 0 to 10 s
                // old. Example: raw 40000 updated 1500 ms ago at rate 1.0 gives 41500; an older
                // timestamp falls back to the raw value.
                val elapsed = now - lastUpd

                // Extrapolation pozisyonu (pause sırasında ham değer kullanılır)
                val extrapolated = if (!paused && lastUpd > 0 && elapsed in 0..10_000L) {
                    (rawPos + (elapsed * rate).toLong()).coerceAtLeast(0L)
                } else rawPos
                val meta = ctrl.metadata
                val freshDur = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION)
                    ?.takeIf { it > 3000L } ?: lastDurationMs
                // A fresh valid duration replaces lastDurationMs; a missing one keeps the last
                // known value.
                if (freshDur > 3000L && freshDur != lastDurationMs) lastDurationMs = freshDur

                // ─── Yeni şarkının ilk 8 sn'si ────────────────────────────
                val sinceSongChange = now - trackChangeElapsed
                // The window is 0 to 8000 ms after trackChangeElapsed; while that is still 0 the
                // difference is huge, so the window stays off.
                val isFreshSong = sinceSongChange in 0..8_000L

                // Inside the window the expected position is time since the change times rate:
                // 3000 ms in at rate 1.0 expects 3000. A raw 2500 is within 5000 ms, so the
                // extrapolated value is used; a raw 180000 from the previous song is replaced by
                // 3000.
                val pos = if (isFreshSong) {
                    val rampedPos = (sinceSongChange * (if (paused) 0f else rate)).toLong()
                        .coerceAtLeast(0L)
                    // Ham pozisyon rampaya yakınsa ona güven; uzaksa eski şarkıdan kalmıştır.
                    val picked = if (abs(rawPos - rampedPos) < 5_000L) extrapolated else rampedPos
                    if (lastDurationMs > 0) picked.coerceIn(0L, lastDurationMs) else picked
                } else {
                    extrapolated
                }
                rememberPlaybackPosition(pos, if (paused) 0f else rate)

                // Seek tespiti: ham pozisyonda beklenmedik sıçrama var mı?
                val isSeek = prevRawPos >= 0 && !isFreshSong && run {
                    // Example: previous raw 50000 and 2000 ms later at rate 1.0 expects 52000; a
                    // raw 70000 is off by 18000, above 3000, and counts as a seek. The test is
                    // skipped on the first tick and inside the fresh-song window.
                    val expectedDrift = if (paused) 0L else ((now - prevTickTime) * rate).toLong()
                    val actualDrift = abs(rawPos - (prevRawPos + expectedDrift))
                    actualDrift > seekThreshold
                }
                prevRawPos = rawPos
                prevTickTime = now
                // The UI receives the chosen position every tick, even when nothing is sent to the
                // device.
                onPositionTick?.invoke(pos, lastDurationMs)
                val nowMs = System.currentTimeMillis()

                // state değişti mi, seek tespit edildi mi, yeterince zaman geçti mi?
                val stateChanged = lastPausedState != paused
                // Sends when play and pause flip, on a seek, every 6 s otherwise, and every 2 s
                // inside the fresh-song window; the loop wakes every 2 s, so sends land on tick
                // boundaries.
                val isFreshSongBurst = isFreshSong && (nowMs - lastSent) >= 2_000L
                if (stateChanged || isSeek || (nowMs - lastSent) >= 6_000L || isFreshSongBurst) {
                    lastPausedState = paused
                    // Çalarken 2 sn ileri konum gönderilir (iletim gecikmesi).
                    val clampedPos = if (paused) pos
                        else if (lastDurationMs > 0L) minOf(pos + 2000L, lastDurationMs) else pos + 2000L

                    // Ready means the device confirmed the current key. The extra note reports the
                    // lyric line count and whether the karaoke and fetch jobs are running.
                    val art_ready_now = artworkConfirmedKey == "$currentTitle|$currentArtist|$currentAlbum"
                    val isKji = karaokeJob?.isActive == true
                    val isLf = lrcFetchJob?.isActive == true
                    val extraBleNote = "lc=${lrcLines.size};kj=$isKji;lf=$isLf;acw=$art_ready_now"
                    try {
                        val state_keyword = if (paused) "pause" else "tick"
                        val speedNow = if (paused) 0f else rate
                        val artworkKnown = art_ready_now || currentThumbnail != null
                        repository.sendNowPlayingFull(currentTitle, currentArtist, currentAlbum, clampedPos, lastDurationMs, state_keyword, speedNow, artworkKnown, art_ready_now, false, extraBleNote)
                    } catch (e: Exception) {
                        Log.w(TAG, "Tick/pause gönderim hatası: ${e.message}")
                    }
                    // lastSent advances even when the send threw, so a failed send waits for the
                    // next trigger.
                    lastSent = nowMs
                }
                delay(2_000)
            }
        }
    }

    /**
     * Kapak self-heal watchdog'u: her 3 sn'de cihaz durumunu sorgular; kapak
     * bu şarkı için hazır değilse kapağı yeniden yükleyip "update" gönderir.
     */
    private fun ensureArtworkWatchdog() {
        // Only one watchdog runs. It has no exit condition of its own, polls every 3 s until
        // cleanup cancels it, and skips ticks with no controller, no title or an already confirmed
        // key.
        if (artworkWatchdogJob?.isActive == true) return
        artworkWatchdogJob = scope.launch {
            while (isActive) {
                delay(3_000)
                val ctrl = activeController ?: continue
                val title = currentTitle
                if (title.isBlank()) continue
                val mediaKey = "$currentTitle|$currentArtist|$currentAlbum"
                if (artworkConfirmedKey == mediaKey) continue // kapak zaten OK

                // A failed status call skips the tick; the title is rechecked after each
                // suspending step, so a result for an earlier track is ignored.
                val status = runCatching { repository.getNowPlayingStatus() }.getOrNull()
                if (status == null || title != currentTitle) continue

                // Cihazın kapak anahtarının başlık kısmı ile karşılaştır
                val selEspKey = status.artworkMediaKey.substringBefore("|")
                if (status.artworkReady && selEspKey == currentTitle) {
                    artworkConfirmedKey = mediaKey
                    continue
                }

                val meta = ctrl.metadata ?: continue
                // Rebuilds from the current metadata when the device lacks the cover; if no art
                // resolves, the next tick tries again.
                val art = resolveArtwork(meta, ctrl.packageName) ?: continue
                if (title != currentTitle) continue
                try {
                    val pos = ctrl.playbackState?.position ?: 0L
                    val cached: ByteArray = getCachedThumbnail(currentTitle, currentArtist)
                        ?: buildThumbnailWithOverlay(art, pos, lastDurationMs).also {
                            cacheThumbnail(currentTitle, currentArtist, it)
                        }
                    if (title != currentTitle) continue
                    repository.uploadNowPlayingArt(cached, mediaKey)
                    val speed = ctrl.playbackState?.playbackSpeed?.coerceAtLeast(0f) ?: 1f
                    repository.sendNowPlayingFull(currentTitle, currentArtist, currentAlbum, pos, lastDurationMs, "update", speed, true, true, true)
                    Log.d(TAG, "[Artwork] self-heal: '$currentTitle' kapağı yeniden yüklendi")
                } catch (_: Exception) {
                }
            }
        }
    }

    // ─── [KARAOKE] Senkronize sözler (LRC) ────────────────────────────────────

    private fun startKaraokeForTrack(title: String, artist: String, durMs: Long) {
        // The key is artist|title, unlike the title|artist|album media key. For the same key,
        // existing lines or a running fetch only make sure the send loop runs; a finished empty
        // result falls through and fetches again.
        val key = "$artist|$title"
        if (key == lrcKey) {
            if (lrcLines.isNotEmpty()) {
                ensureKaraokeLoop()
                return
            }
            if (lrcFetchJob?.isActive == true) {
                ensureKaraokeLoop()
                return
            }
        }
        // New track: the lines are cleared, the send loop is told to reset and start its 2 s quiet
        // period, and any earlier fetch is cancelled.
        lrcKey = key
        lrcLines = emptyList()
        karaokeTrackChangedAt = SystemClock.elapsedRealtime()
        karaokeResetRequested = true
        karaokeEnabledCheckedAt = 0L
        lrcFetchJob?.cancel()
        karaokeFetchDbg = "fetch_start key='$key' title='$title' artist='$artist' dur=$durMs"
        karaokeSendDbg = ""
        updateKaraokeDbg()

        lrcFetchJob = scope.launch {
            var list = fetchSyncedLyrics(title, artist, durMs)
            // attempt counts retries. The loop allows one retry after 1.5 s, only while the key is
            // unchanged and the last fetch was not a network error.
            var attempt = 0
            // Boş sonuçta (ağ hatası değilse) bir kez daha dene
            while (list.isEmpty() && attempt < 1 && lrcKey == key
                && !karaokeFetchDbg.startsWith("lyrics_network_error")) {
                delay(1_500)
                list = fetchSyncedLyrics(title, artist, durMs)
                attempt++
            }
            // Lines are stored only if lrcKey still matches, so a slow fetch cannot overwrite a
            // newer track's lyrics.
            if (lrcKey == key) {
                lrcLines = list
                val finalFetchState = karaokeFetchDbg
                karaokeFetchDbg = "fetch_done key='$key' lines=${list.size} tries=${attempt + 1} artistEmpty=${artist.isBlank()} $finalFetchState"
                updateKaraokeDbg()
                Log.d(TAG, "[Karaoke] '$title' icin ${list.size} senkron satir (deneme=${attempt + 1})")
            }
        }
        ensureKaraokeLoop()
    }

    private fun ensureKaraokeLoop() {
        // One send loop serves every track; the reset flag clears its memory of the last sent
        // line.
        if (karaokeJob?.isActive == true) return
        karaokeJob = scope.launch {
            var lastSentIdx = Int.MIN_VALUE
            var lastSentAt = 0L
            while (isActive) {
                if (karaokeResetRequested) {
                    karaokeResetRequested = false
                    lastSentIdx = Int.MIN_VALUE
                    lastSentAt = 0L
                }
                // Waits while nothing is playing or no lines are loaded, updating the debug text
                // each round.
                if (!isPlaying || lrcLines.isEmpty()) {
                    karaokeSendDbg = "waiting playing=$isPlaying lines=${lrcLines.size} title='$currentTitle'"
                    updateKaraokeDbg()
                    delay(1_500)
                    continue
                }
                // Şarkı değişiminden sonraki ilk 2 sn bekle
                if (SystemClock.elapsedRealtime() - karaokeTrackChangedAt < 2_000L) {
                    delay(400)
                    continue
                }
                val state = activeController?.playbackState
                val stateCode = state?.state ?: PlaybackState.STATE_NONE
                val statePaused = stateCode == PlaybackState.STATE_PAUSED || stateCode == PlaybackState.STATE_STOPPED
                if (statePaused) {
                    karaokeSendDbg = "waiting paused lines=${lrcLines.size} title='$currentTitle'"
                    updateKaraokeDbg()
                    delay(1_500)
                    continue
                }

                // Position is extrapolated from the session the same way as initPos; a missing
                // state or negative position falls back to the cached snapshot.
                val pos = if (state != null && state.position >= 0L) {
                    val speed = state.playbackSpeed.coerceAtLeast(0f).let { if (it < 0.05f) 1f else it }
                    val lastUpd = state.lastPositionUpdateTime
                    if (lastUpd > 0L) {
                        (state.position + ((SystemClock.elapsedRealtime() - lastUpd) * speed).toLong()).coerceAtLeast(0L)
                    } else {
                        state.position.coerceAtLeast(0L)
                    }
                } else {
                    cachedPlaybackPosition()
                }

                val lines = lrcLines
                // Picks the last line whose start is at or before pos + 200 ms and stops early
                // because lines are sorted. Lines at 0, 5000 and 9000 with pos 4850 give lookAhead
                // 5050 and index 1.
                val lookAhead = pos + 200
                var idx = -1
                for (i in lines.indices) {
                    if (lines[i].first > lookAhead) break
                    idx = i
                }
                // Sends when the line changes, or every 5 s as a refresh of the same line; before
                // the first line starts idx stays -1 and nothing is sent.
                val resend = System.currentTimeMillis() - lastSentAt > 5_000L
                if (idx >= 0 && (idx != lastSentIdx || resend)) {
                    val line = lines[idx].second
                    // Text of the following line, or empty on the last line.
                    val next = lines.getOrNull(idx + 1)?.second ?: ""
                    try {
                        repository.sendKaraokeLine(line, next, "$currentTitle|$currentArtist|$currentAlbum")
                        karaokeSendDbg = "sent idx=$idx lineLen=${line.length} nextLen=${next.length} key='$currentTitle|$currentArtist|$currentAlbum'"
                        updateKaraokeDbg()
                        lastSentIdx = idx
                        // Index and time are recorded only after a successful send, so a failed
                        // send is retried on the next 400 ms round.
                        lastSentAt = System.currentTimeMillis()
                    } catch (e: Exception) {
                        karaokeSendDbg = "send_error ${e.javaClass.simpleName}: ${e.message}"
                        updateKaraokeDbg()
                    }
                }
                delay(400)
            }
        }
    }

    /**
     * LRCLIB'den sözleri çeker: senkron (LRC) varsa ayrıştırır, yoksa düz
     * sözlerden zamanlı satır üretir. Durum karaokeFetchDbg'ye yazılır.
     */
    private suspend fun fetchSyncedLyrics(title: String, artist: String, durMs: Long): List<Pair<Long, String>> =
        withContext(Dispatchers.IO) {
            val endpoint = "https://lrclib.net/api/get"
            // The track name is always sent, the artist only if non-blank, and the duration in
            // whole seconds only if positive: 215600 ms becomes 215.
            val result = try {
                val response = lyricsClient().get(endpoint) {
                    parameter("track_name", title)
                    if (artist.isNotBlank()) parameter("artist_name", artist)
                    if (durMs > 0L) parameter("duration", durMs / 1000)
                }
                LyricsHttpResult(response.bodyAsText(), response.status.value, null, "default", endpoint)
            } catch (e: Exception) {
                LyricsHttpResult(null, null, e.message ?: e.javaClass.simpleName, "default", endpoint)
            }
            // A network failure is recorded as lyrics_network_error, and that prefix also stops
            // the caller's retry.
            if (result.error != null) {
                karaokeFetchDbg = "lyrics_network_error net=${result.networkUsed} err=${result.error}"
                return@withContext emptyList()
            }
            val body = result.body
            // Any status other than 200, such as 404, or a blank body gives no lines.
            if (result.statusCode != 200 || body.isNullOrBlank()) {
                karaokeFetchDbg = "lyrics_http status=${result.statusCode}"
                return@withContext emptyList()
            }
            try {
                val json = JSONObject(body)
                // The isNull check stops optString from turning a JSON null into the text "null".
                val synced = if (json.isNull("syncedLyrics")) "" else json.optString("syncedLyrics")
                val parsed = if (synced.isNotBlank()) parseLrc(synced) else emptyList()
                if (parsed.isNotEmpty()) {
                    karaokeFetchDbg = "lyrics_synced lines=${parsed.size}"
                    return@withContext parsed
                }
                val plain = if (json.isNull("plainLyrics")) "" else json.optString("plainLyrics")
                // With no usable synced lyrics, plain lyrics are spread over the duration; if both
                // are missing the result is empty.
                val synthesized = if (plain.isNotBlank()) synthesizeTimedLyricsFromPlainLyrics(plain, durMs) else emptyList()
                karaokeFetchDbg = "lyrics_plain lines=${synthesized.size}"
                synthesized
            } catch (e: Exception) {
                // Malformed JSON is reported as a parse error and gives no lines.
                karaokeFetchDbg = "lyrics_parse_error ${e.message}"
                emptyList()
            }
        }

    /** Düz sözleri şarkı süresine eşit aralıklarla yayarak zamanlı satır üretir. */
    private fun synthesizeTimedLyricsFromPlainLyrics(plainLyrics: String, durMs: Long): List<Pair<Long, String>> {
        // Blank lines and lines of one character are dropped after trimming.
        val cleanLines = plainLyrics.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { it.length < 2 }
        if (cleanLines.isEmpty()) return emptyList()

        val lineCount = cleanLines.size.toLong()
        // With 20 lines and 200000 ms: end 192000, step (192000 - 8000) / 20 = 9200, so lines
        // start at 8000, 17200 and so on. With 10 lines and no duration: safe 30000, end
        // max(22000, 23000) = 23000, step 1500.
        val safeDuration = durMs.takeIf { it > 30_000L } ?: (3_000L * lineCount)
        val startMs = 8_000L
        val endMs = (safeDuration - 8_000L).coerceAtLeast(lineCount * 1_500L + startMs)
        val step = ((endMs - startMs) / lineCount).coerceAtLeast(1_500L)
        return cleanLines.mapIndexed { index, line -> (index * step + startMs) to line }
    }

    /** LRC metnini (zaman ms, satır) listesine ayrıştırır; zamana göre sıralı döner. */
    private fun parseLrc(lrc: String): List<Pair<Long, String>> {
        // Matches [mm:ss], [mm:ss.xx] or [mm:ss:xx]. A line may carry several stamps, and each
        // stamp makes one entry with the text after the last stamp; lines with no text are
        // skipped.
        val rx = Regex("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]")
        val out = mutableListOf<Pair<Long, String>>()
        for (rawLine in lrc.lines()) {
            val stamps = rx.findAll(rawLine).toList()
            if (stamps.isEmpty()) continue
            val text = rawLine.substring(stamps.last().range.last + 1).trim()
            if (text.isEmpty()) continue
            for (m in stamps) {
                val min = m.groupValues[1].toLongOrNull() ?: continue
                val sec = m.groupValues[2].toLongOrNull() ?: continue
                val fracRaw = m.groupValues[3]
                // One digit means tenths, two hundredths, and three or more give milliseconds from
                // the first three: [01:02.5] and [01:02.50] give 62500, [01:02.505] gives 62505.
                val frac = when (fracRaw.length) {
                    0 -> 0L
                    1 -> 100 * fracRaw.toLong()
                    2 -> fracRaw.toLong() * 10
                    else -> fracRaw.take(3).toLong()
                }
                out.add((60_000 * min + 1_000 * sec + frac) to text)
            }
        }
        // Sorting by time merges entries from multi-stamp lines, which the karaoke loop's early
        // break relies on.
        return out.sortedBy { it.first }
    }

    /** Global değerleri sıfırlar ve cihaza "stop" gönderir. */
    private fun notifyStopped() {
        // onMediaStopped runs before the fields are cleared. lastTitle is not touched here; the
        // stop paths in scanAndAttach and the playback callback clear it themselves. Clearing
        // lrcKey makes the next track fetch lyrics again.
        onMediaStopped?.invoke()
        currentTitle  = ""
        currentArtist = ""
        currentAlbum  = ""
        lrcLines      = emptyList()
        lrcKey        = ""
        scope.launch {
            try {
                repository.sendNowPlayingFull("", "", "", 0L, 0L, "stop")
            } catch (_: Exception) {
            }
        }
    }

    // ─── Temizlik ────────────────────────────────────────────────────────────

    private fun cleanup() {
        // The callback is removed from the active controller before that controller is cleared,
        // and the lyrics client is closed so the next lyrics request builds a new one. The
        // companion's track fields are left unchanged.
        controllerCallback?.let { activeController?.unregisterCallback(it) }
        positionJob?.cancel()
        scanJob?.cancel()
        artUploadJob?.cancel()
        durationFixJob?.cancel()
        positionResyncJob?.cancel()
        karaokeJob?.cancel()
        lrcFetchJob?.cancel()
        artworkWatchdogJob?.cancel()
        runCatching { lyricsHttpClient?.close() }
        lyricsHttpClient = null
        activeController = null
    }

    // ─── Thumbnail ───────────────────────────────────────────────────────────

    /**
     * 240x240 siyah zemin üzerine oran korunarak sığdırılmış kapak.
     * JPEG olarak sıkıştırılır (120 KB altına inene kadar kalite düşürülür).
     */
    fun buildThumbnailWithOverlay(src: Bitmap, posMs: Long, durMs: Long): ByteArray {
        // Fits the longer side: a 640x480 cover gets scale 0.375, becomes 240x180 and is drawn at
        // y 30 with black bars above and below.
        val size = 240

        val bmp    = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Arka plan: siyah
        canvas.drawColor(Color.BLACK)

        // Kapak: oran korunarak sığdır
        val scale = minOf(size.toFloat() / src.width, size.toFloat() / src.height)
        val sw = (src.width * scale).toInt()
        val sh = (src.height * scale).toInt()
        val sx = (size - sw) / 2
        val sy = (size - sh) / 2
        val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
        canvas.drawBitmap(scaled, sx.toFloat(), sy.toFloat(), null)
        scaled.recycle()

        val out = ByteArrayOutputStream()
        // Tries quality 88, then 82, then 76, stopping at the first result of at most 120000
        // bytes; the 76 result is kept even if it is larger.
        for (quality in listOf(88, 82, 76)) {
            out.reset()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= 120_000 || quality == 76) break
        }

        bmp.recycle()
        return out.toByteArray()
    }

    /**
     * Holds either a body and status code or an error message; networkUsed and endpoint only feed
     * the debug text.
     */
    internal data class LyricsHttpResult(val body: String?, val statusCode: Int?, val error: String?, val networkUsed: String, val endpoint: String)

    /** Bildirimi (icon baytları varsa önce upload edilerek) ESP cihazına gönderir. */
    private suspend fun forwardNotificationToEsp(payload: NotificationPreviewModel) {
        /**
         * A failed icon upload is logged and the text notification is still sent.
         */
        try {
            if (payload.iconBytes != null) {
                try {
                    repository.uploadNotifIcon(payload.iconBytes)
                } catch (e: Exception) { Log.w(TAG, "[Notif] Ikon yukleme hatasi: ${e.message}") }
            }
            repository.sendNotification(payload.appName, payload.title, payload.text, payload.packageName, payload.durationMs, payload.notifSize, payload.notifStyle)
        } catch (e: Exception) { Log.w(TAG, "[Notif] Gonderim hatasi: ${e.message}") }
    }

    /**
     * Called from the playback-state callback. It reads the companion track fields at send time,
     * so a track change between scheduling and sending uses the newer title.
     */
    private suspend fun sendNowPlaying(
        pos: Long,
        paused: Boolean,
        sp: Float,
        artKnown: Boolean,
        artReady: Boolean
    ) {
        try {
            repository.sendNowPlayingFull(
                MediaNotificationService.currentTitle,
                MediaNotificationService.currentArtist,
                MediaNotificationService.currentAlbum,
                pos,
                lastDurationMs,
                if (paused) "pause" else "tick",
                sp,
                artKnown,
                artReady,
            )
        } catch (e: Exception) {
            // Gönderim hataları yok sayılır
        }
    }
}
