/*
 * Mirrors the phone's now-playing media onto a networked device and holds the screen's state in
 * one MutableStateFlow. Media callbacks update that state and launch network calls on
 * viewModelScope through DeviceRepository. Metadata and cover art are sent only when the title
 * differs from lastSentTitle, which onMediaStopped and refreshMedia clear to force a resend.
 * Source, display-mode and style setters write to the device first and copy the value into state
 * only on success, while karaoke updates state at once and reverts on failure. Debug and report
 * functions run several repository reads that may each fail on their own and turn the results into
 * text or a JSON report.
 */
package com.solletro.android.features.plugins

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every public method changes only _state or the device. The UI observes everything through state.
 */
class MuzikViewModel(private val repository: DeviceRepository) : ViewModel() {

    /**
     * All state changes go through update, which applies each copy atomically even when coroutines
     * on IO threads write at the same time.
     */
    private val _state = MutableStateFlow(MuzikUiState())
    val state: StateFlow<MuzikUiState> = _state
    // Son gönderilen başlık; başlık değişmedikçe metadata tekrar gönderilmez.
    private var lastSentTitle: String = ""

    companion object {
        /**
         * Center-crops to a square, scales to 240x240 and encodes as JPEG at quality 70. For a
         * 640x480 source, minEdge is 480, xOff is 80 and yOff is 0, so the 480x480 middle is kept
         * before scaling.
         */
        fun optimizeThumbnail(src: Bitmap): ByteArray {
            val minEdge = minOf(src.width, src.height)
            val xOff = (src.width - minEdge) / 2
            val yOff = (src.height - minEdge) / 2
            val cropped = Bitmap.createBitmap(src, xOff, yOff, minEdge, minEdge)
            val scaled = Bitmap.createScaledBitmap(cropped, 240, 240, true)
            // createBitmap can return the source itself, and createScaledBitmap can return its
            // input. The identity checks keep a bitmap that is still in use from being recycled.
            if (cropped !== src && cropped !== scaled) cropped.recycle()
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
            // The caller's src is never recycled here, only intermediates this function created.
            if (scaled !== src) scaled.recycle()
            return out.toByteArray()
        }
    }

    init {
        val base = repository.getDeviceBaseUrl().orEmpty()
        val cleanIp = base
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
        _state.update { it.copy(espIp = base, musicPageUrl = "http://$cleanIp/music") }
    }

    /**
     * Always refreshes the displayed fields, but sends to the device only on a new title.
     */
    fun onMediaUpdate(title: String, artist: String, album: String, thumbnail: Bitmap? = null) {
        // Only the title is compared, so an artist or album change under the same title is not
        // resent.
        val titleChanged = title != lastSentTitle
        // The title is recorded before the send is launched, so a failed send is not retried until
        // the title changes or lastSentTitle is cleared.
        lastSentTitle = title

        // A null thumbnail keeps the previous image on screen. hasMedia follows only whether the
        // title is non-blank.
        _state.update {
            it.copy(
                nowPlayingTitle = title,
                nowPlayingArtist = artist,
                nowPlayingAlbum = album,
                // Yeni bildirim bitmap'siz gelirse mevcut thumbnail korunur.
                thumbnail = thumbnail ?: it.thumbnail,
                hasMedia = title.isNotBlank(),
            )
        }

        // The incoming thumbnail is passed on, not the retained one, so an update without a bitmap
        // uploads no art.
        if (titleChanged) {
            sendMetadata(title, artist, album, thumbnail)
        }
    }

    /**
     * Position updates before any title has been seen are dropped.
     */
    fun onPositionUpdate(positionMs: Long, durationMs: Long) {
        // Aktif medya yoksa ilerleme bilgisini yoksay.
        if (_state.value.nowPlayingTitle.isBlank()) return
        _state.update { it.copy(positionMs = positionMs, durationMs = durationMs) }
        // Pozisyon değişince ESP32'ye güncel medya verisini gönder
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are swallowed, so a lost position update leaves no trace in state.
            try {
                repository.sendNowPlayingFull(
                    title = _state.value.nowPlayingTitle,
                    artist = _state.value.nowPlayingArtist,
                    album = _state.value.nowPlayingAlbum,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    action = "update"
                )
            } catch (e: Exception) { /* best-effort */ }
        }
    }

    fun onMediaStopped() {
        positionPollingJob?.cancel()
        // Clearing lastSentTitle makes the same track send its metadata again when playback
        // resumes.
        lastSentTitle = ""
        // Title, artist and album stay in state. Only the position, duration and hasMedia are
        // reset.
        _state.update { it.copy(positionMs = 0L, durationMs = 0L, hasMedia = false) }
        // Medya durduruldu — ESP32'ye bildir
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.sendNowPlayingFull(
                    title = "", artist = "", album = "",
                    positionMs = 0L, durationMs = 0L,
                    action = "stop"
                )
            } catch (e: Exception) { /* best-effort */ }
        }
    }

    fun toggleWebView() = _state.update { it.copy(showWebView = !it.showWebView) }
    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Manuel medya yenileme.
     *
     * lastSentTitle'ı sıfırlar, servisten yeniden senkron ister ve
     * servisteki güncel medyayı onMediaUpdate ile tekrar gönderir.
     */
    fun refreshMedia() {
        // Aynı başlık tekrar gönderilebilsin diye sıfırla
        lastSentTitle = ""

        // The service is asked to resync before the delay, so its current fields can be refreshed
        // before they are read.
        MediaNotificationService.requestResync()

        // This runs on viewModelScope's main dispatcher, so the delay does not block and the later
        // onMediaUpdate runs on the main thread.
        viewModelScope.launch {
            _state.update { it.copy(mediaActionStatus = "Yenileniyor...") }

            // Yeniden senkron için yarım saniye bekle
            kotlinx.coroutines.delay(500)

            // The service's values are read only after the 500 ms wait.
            val liveTitle = MediaNotificationService.currentTitle

            if (liveTitle.isNotBlank()) {
                // Because lastSentTitle was cleared above, this counts as a title change and
                // resends the metadata and art even for the same track.
                onMediaUpdate(
                    title = liveTitle,
                    artist = MediaNotificationService.currentArtist,
                    album = MediaNotificationService.currentAlbum,
                    thumbnail = MediaNotificationService.currentThumbnail,
                )
            }

            _state.update {
                it.copy(
                    mediaActionStatus = if (liveTitle.isNotBlank())
                        "Medya yeniden gonderildi."
                    else
                        "Aktif medya bulunamadi — bir sey oynat."
                )
            }
        }
    }

    // ── Hata raporlama ────────────────────────────────────────────────────────

    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""

    /**
     * Medya hata raporu.
     * 1. ESP32'den device_info, now_playing_status, np_log ve gif_status alır.
     * 2. JSON raporunu GitLab'e commit eder.
     */
    fun reportMediaError(context: Context) {
        // The report is built from values gathered at this moment. isReporting stays true until
        // upload succeeds or fails.
        viewModelScope.launch(Dispatchers.IO) {
            _state.update { it.copy(mediaActionStatus = "Loglar toplaniyor + GitLab'e yukleniyor...", isReporting = true) }
            try {
                // 1) Tüm log kaynaklarını topla
                val devInfo = runCatching { repository.getDeviceInfo() }.getOrNull()
                // Each read is wrapped separately, so one unreachable endpoint still leaves the
                // others in the report, and failures appear as the string "null".
                val nowPlaying = runCatching { repository.getNowPlayingStatus() }.getOrNull()
                val npLog = runCatching { repository.getNowPlayingLog() }.getOrNull()
                val gifStatus = runCatching { repository.getGifStatus() }.getOrNull()
                // Notification permission and service connection are read on the app side and need
                // no device.
                val notifGranted = MediaNotificationService.isPermissionGranted(context)
                val serviceConnected = MediaNotificationService.isConnected

                // 2) JSON dosyasını derle
                val ts = java.time.Instant.now().toString()
                // The JSON is written by hand. Strings go through jsonStr for escaping, booleans
                // and media_disp_mode are written raw, and the device objects are embedded as
                // their toString text inside a string.
                val reportJson = buildString {
                    appendLine("{")
                    appendLine("  \"ts\": ${jsonStr(ts)},")
                    appendLine("  \"kind\": \"android\",")
                    appendLine("  \"app_version\": ${jsonStr("0.2.109 (114)")},")
                    appendLine("  \"notif_permission\": $notifGranted,")
                    appendLine("  \"service_connected\": $serviceConnected,")
                    appendLine("  \"app_now_playing\": ${jsonStr(MediaNotificationService.currentTitle + " - " + MediaNotificationService.currentArtist)},")
                    appendLine("  \"app_artist_empty\": ${MediaNotificationService.currentArtist.isBlank()},")
                    appendLine("  \"karaoke_dbg\": ${jsonStr(MediaNotificationService.karaokeDbg)},")
                    appendLine("  \"preferred_source\": ${jsonStr(_state.value.preferredSource)},")
                    appendLine("  \"media_disp_mode\": ${_state.value.mediaDispMode},")
                    appendLine("  \"device_info\": ${jsonStr(devInfo?.toString() ?: "null")},")
                    appendLine("  \"now_playing_status\": ${jsonStr(nowPlaying?.toString() ?: "null")},")
                    appendLine("  \"gif_status\": ${jsonStr(gifStatus?.toString() ?: "null")},")
                    // One line per log entry, joined with newlines that jsonStr then escapes as
                    // \n.
                    val npLogStr = npLog?.joinToString("\n") { entry ->
                        "[${entry.sid}] ${entry.action} ${entry.title} => ${entry.result} (${entry.ago}s ago)"
                    } ?: "null"
                    // This is the last property, so it has no trailing comma, which keeps the JSON
                    // valid.
                    appendLine("  \"np_log\": ${jsonStr(npLogStr)}")
                    appendLine("}")
                }

                // 3) GitLab'e yükle
                val fileTimestamp = java.time.Instant.now().toString()
                    .replace(":", "-").replace(".", "-")
                // The ISO-8601 instant has ':' and '.' replaced with '-', so the file name has no
                // characters that paths or URLs would mangle, and each report gets its own file.
                val gitlabPath = "server_data/reports/android/media_report_$fileTimestamp.json"
                val api = com.solletro.android.friends.GitLabFriendApi()
                api.commitActionsSafe(
                    "",
                    commitMessage = "Android media error report",
                    actions = listOf(
                        com.solletro.android.friends.GitLabCommitAction(
                            action = "create",
                            file_path = gitlabPath,
                            content = reportJson,
                        )
                    )
                )
                // This is reached only if the commit call returns without throwing.
                _state.update { it.copy(mediaActionStatus = "Hata raporu yuklendi ✓", isReporting = false) }
            } catch (e: Exception) {
                // Any exception from the build or upload ends here, so isReporting is cleared on
                // every path.
                _state.update { it.copy(mediaActionStatus = "Rapor yuklenemedi: ${e.message}", isReporting = false) }
            }
        }
    }

    // ── Medya kaynak yönetimi ─────────────────────────────────────────────────

    /**
     * ESP32'den kaynak tercihini ve ekran ayarlarını çeker.
     * UI toggle durumunu senkron tutar.
     */
    fun pollSourceStatus() {
        // A null status returns early and leaves state untouched. Exceptions are ignored, so
        // polling failures are silent.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = repository.getNowPlayingStatus() ?: return@launch
                // While a karaoke set is in flight, the optimistic value is kept, so a poll that
                // reads the old device value does not flip the switch back.
                _state.update {
                    it.copy(
                        preferredSource = s.preferredSource,
                        mediaDispMode = s.mediaDispMode,
                        mediaScreenStyle = s.mediaScreenStyle,
                        karaokeEnabled = if (it.karaokeBusy) it.karaokeEnabled else s.karaoke,
                    )
                }
            } catch (_: Exception) {
                // Hata — sessizce geç
            }
        }
    }

    /**
     * Runs five independent reads and stores a one-line or multi-line text summary of each, or an
     * "error" line for each read that failed.
     */
    fun refreshEndpointDebug() {
        viewModelScope.launch(Dispatchers.IO) {
            val d = runCatching { repository.getDeviceInfo() }.getOrNull()
            val s = runCatching { repository.getNowPlayingStatus() }.getOrNull()
            val np = runCatching { repository.getNowPlayingLog() }.getOrNull()
            val g = runCatching { repository.getGifStatus() }.getOrNull()
            val ss = runCatching { repository.getScreenshot() }.getOrNull()
            _state.update { current ->
                val dStr = if (d == null) "GET /api/device_info => error"
                else "GET /api/device_info => version=${d.version} build=${d.build} free_heap=${d.freeHeap} uptime_ms=${d.uptimeMs} image_format=${d.imageFormat} gif_failed=${d.gifFailed} gif_last_error=${d.gifLastError} now_playing_title=${d.nowPlayingTitle} now_playing_artist=${d.nowPlayingArtist}"
                val npStr = np?.joinToString("\n") { e ->
                    "#${e.sid} action=${e.action} song=${e.title} result=${e.result} ago=${e.ago}"
                } ?: "GET /api/np_log => error"
                val gStr = if (g == null) "GET /api/gif_status => error"
                else "GET /api/gif_status => ok=${g.ok} has_gif=${g.hasGif} gif_size=${g.gifSize} free_heap=${g.freeHeap} gif_failed=${g.gifFailed} fail_count=${g.failCount} last_error=${g.lastError}"
                val ssStr = if (ss == null) "GET /api/screenshot_raw565 => error"
                else {
                    // Only the first 16 bytes are shown as hex. Masking with 0xFF prevents sign
                    // extension, so byte -1 prints as "FF" rather than a negative value.
                    val head = ss.take(16).joinToString(" ") { b -> "%02X".format(b.toInt() and 0xFF) }
                    "GET /api/screenshot_raw565 => size=${ss.size} head=$head"
                }
                // The style is taken from the status when it is available. Otherwise the current
                // style is kept, and the other fields are replaced by the debug strings.
                current.copy(
                    mediaScreenStyle = s?.style ?: current.mediaScreenStyle,
                    deviceInfoDebug = dStr,
                    nowPlayingLogDebug = npStr,
                    gifStatusDebug = gStr,
                    screenshotDebug = ssStr,
                )
            }
        }
    }

    /**
     * Medya kaynağını ayarlar; ardından MODE_NOW_PLAYING moduna geçer.
     */
    fun setMediaSource(type: String) {
        // Switching the source and then the mode are two separate calls. If the mode command
        // throws, the source may already have changed on the device while state still shows the
        // old one.
        viewModelScope.launch(Dispatchers.IO) {
            _state.update { it.copy(isSourceLoading = true) }
            try {
                repository.setMediaSource(type)
                // Kaynak seçilince "Şu An Çalıyor" moduna geç
                repository.sendRemoteControlCommand("set_mode", "MODE_NOW_PLAYING")
                // preferredSource changes in state only after both calls succeed.
                _state.update { it.copy(preferredSource = type, isSourceLoading = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = "Kaynak ayarlanamadi: ${e.message}", isSourceLoading = false)
                }
            }
        }
    }

    /**
     * State is updated only after the device accepts the mode. A failure sets error and leaves the
     * old value.
     */
    fun setMediaDispMode(mode: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.setMediaDisplayMode(mode)
                _state.update { it.copy(mediaDispMode = mode) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Mod ayarlanamadi: ${e.message}") }
            }
        }
    }

    fun setMediaScreenStyle(style: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.setMediaScreenStyle(style)
                // The device receives the raw style, but state is clamped to 0..3, so a request
                // for 5 shows as 3.
                _state.update { it.copy(mediaScreenStyle = style.coerceIn(0, 3)) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Tasarim ayarlanamadi: ${e.message}") }
            }
        }
    }

    fun setKaraoke(enabled: Boolean) {
        // The switch moves immediately, and karaokeBusy shields it from pollSourceStatus until the
        // call finishes.
        _state.update { it.copy(karaokeEnabled = enabled, karaokeBusy = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.setKaraokeMode(enabled)
                _state.update { it.copy(karaokeBusy = false) }
            } catch (e: Exception) {
                // Set komutu başarısız ⇒ switch'i geri al.
                _state.update {
                    // This restores the opposite of the requested value, which assumes the switch
                    // held that value before the call.
                    it.copy(
                        error = "Karaoke ayarlanamadi: ${e.message}",
                        karaokeEnabled = !enabled,
                        karaokeBusy = false,
                    )
                }
            }
        }
    }

    /**
     * Gerçek parça gelmeden tasarımı test etmek için örnek şarkı gönderir.
     */
    fun previewMediaScreenStyle(style: Int) {
        // Sends a fixed sample track with action "track" so a style can be seen without real
        // playback. lastSentTitle is not touched.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.setMediaScreenStyle(style)
                // Önce "Şu An Çalıyor" moduna geç
                repository.sendRemoteControlCommand("set_mode", "MODE_NOW_PLAYING")
                // Sonra örnek şarkı gönder
                repository.sendNowPlayingFull(
                    title = "Blinding Lights",
                    artist = "The Weeknd",
                    album = "After Hours",
                    positionMs = 45_000L,
                    durationMs = 200_000L,
                    action = "track",
                )
                // State is overwritten with the sample only after all three calls succeed. The
                // next real title change replaces it.
                _state.update {
                    it.copy(
                        nowPlayingTitle = "Blinding Lights",
                        nowPlayingArtist = "The Weeknd",
                        nowPlayingAlbum = "After Hours",
                        positionMs = 45_000L,
                        durationMs = 200_000L,
                        hasMedia = true,
                        mediaScreenStyle = style.coerceIn(0, 3),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Onizleme gonderilemedi: ${e.message}") }
            }
        }
    }

    private var positionPollingJob: kotlinx.coroutines.Job? = null

    /**
     * Launched on the main dispatcher. Only the JPEG work is moved off it, while the repository
     * calls run on whatever dispatcher they choose.
     */
    private fun sendMetadata(title: String, artist: String, album: String, bitmap: Bitmap?) {
        viewModelScope.launch {
            _state.update { it.copy(isSending = true) }
            try {
                // 1) Metadata'yı gönder
                repository.sendNowPlayingFull(title, artist, album, 0L, 0L, "update")

                // 2) Eğer kapakta bitmap varsa optimize edip gönder
                if (bitmap != null) {
                    // Compression runs on the Default dispatcher, so cropping and encoding do not
                    // block the main thread.
                    val optimizedBytes = withContext(Dispatchers.Default) {
                        optimizeThumbnail(bitmap)
                    }
                    // The key joins the fields with '|', so two tracks whose fields differ only in
                    // where a '|' falls would share a key.
                    val songKey = "$title|$artist|$album"
                    repository.uploadNowPlayingArt(optimizedBytes, songKey)

                    // thumbnailSent is shown for 2 seconds after an upload, then cleared.
                    _state.update { it.copy(thumbnailSent = true) }
                    kotlinx.coroutines.delay(2000)
                    _state.update { it.copy(thumbnailSent = false) }
                }
            } catch (e: Exception) {
                // A metadata failure skips the art upload, because both run in the same try block.
                _state.update { it.copy(error = "ESP32 gönderim hatası: ${e.message}") }
            } finally {
                // finally clears isSending after success, failure or cancellation.
                _state.update { it.copy(isSending = false) }
            }
        }
    }

}
