/*
 * Turns a GIF picked by Uri into a smaller re-encoded GIF at 240 px or less, trying
 * WebGifOptimizer first unless preferNativeEncoder is set and otherwise falling back to a native
 * path. The native path reads the raw bytes once, then walks PROFILES from largest to smallest
 * budget. For each profile it builds a frame plan (OutputFrame list of source indices and merged
 * delays), decodes with GifDrawable and tries successive StageConfig encodes through
 * streamEncodeStage until one fits the size limit and passes GifFormatValidator. When no stage
 * yields any bytes, it decodes with android.graphics.Movie and batch-encodes instead. Every Bitmap
 * created along the way is recycled by the method that created it or by the one that consumes it.
 */
package com.solletro.android.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Rect
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import pl.droidsonroids.gif.GifDrawable

// Main object for processing and optimizing GIF files
object GifProcessor {

    // Internal frame data container
    private data class FrameData(val bitmap: Bitmap, val delayMs: Int)

    // 4-stage progressive optimization configuration
    // Each stage gets progressively more aggressive (sample = higher = lower quality)
    private data class StageConfig(val stageNum: Int, val sample: Int, val posterize: Boolean)

    /**
     * Stages are tried in this order; sample is handed to the encoder unchanged, dithering is
     * enabled only when stageNum is 1, and only stage 4 posterizes. processGif may skip stage 1,
     * while the Movie fallback always runs all four.
     */
    private val STAGES = listOf(
        StageConfig(stageNum = 1, sample = 1, posterize = false),  // Sample 1 (en iyi kalite) ve dithering aktif
        StageConfig(stageNum = 2, sample = 5, posterize = false),  // Sample 5 (orta-iyi kalite)
        StageConfig(stageNum = 3, sample = 10, posterize = false), // Sample 10 (orta-düşük kalite)
        StageConfig(stageNum = 4, sample = 20, posterize = true)   // Sample 20 (en düşük kalite + kanal başına 3 bit posterize)
    )

    // 4-tier profile system: (maxSide, maxFrames, maxFileSize, label)
    data class Profile(val maxSide: Int, val maxFrames: Int, val maxFileSize: Int, val label: String)

    /**
     * All four profiles share maxSide 240, so stepping down only lowers the frame count and the
     * byte budget. maxFileSizeOverride can lower each budget but never raise it, and profile 1's
     * budget also limits the web optimizer's result.
     */
    private val PROFILES = listOf(
        Profile(maxSide = 240, maxFrames = 80, maxFileSize = 1_600_000, label = "Profil 1 (Yuksek Kalite)"),
        Profile(maxSide = 240, maxFrames = 60, maxFileSize = 1_200_000, label = "Profil 2 (Orta-Yuksek Kalite)"),
        Profile(maxSide = 240, maxFrames = 45, maxFileSize = 850_000, label = "Profil 3 (Orta Kalite)"),
        Profile(maxSide = 240, maxFrames = 35, maxFileSize = 600_000, label = "Profil 4 (Dusuk Kalite/Guvenli)")
    )

    /**
     * One report is added per stage that returned bytes; accepted is true only when the size fits
     * and the format validator passed.
     */
    data class StageReport(val stage: Int, val sizeBytes: Long, val accepted: Boolean)
    /**
     * width and height are the output canvas size, and originalSize is the size of the raw input
     * bytes. Results from the Movie fallback keep the empty stageReports default.
     */
    data class ProcessingResult(
        val data: ByteArray, 
        val originalSize: Long, 
        val optimizedSize: Long,
        val width: Int,
        val height: Int,
        val stage: Int = 0,
        val stageReports: List<StageReport> = emptyList()
    )

    /**
     * sourceIndex points into the decoded GIF's frames; delayMs is the delay this output frame
     * carries, which may include delays merged from dropped neighbours.
     */
    private data class OutputFrame(
        val sourceIndex: Int,
        val delayMs: Int
    )

    /**
     * Thins the list evenly by bucketing index i into floor(i * maxFrames / size) and keeping a
     * frame when its bucket differs from the previous index's bucket. Dropped frames add their
     * delay to the next kept frame, so total playback time is preserved. Example: 4 frames,
     * maxFrames 2: i=0 and i=1 map to bucket 0, i=2 maps to bucket 1 and is kept with delays
     * 0+1+2, and i=3 is kept as the last frame.
     */
    private fun capOutputFrames(frames: List<OutputFrame>, maxFrames: Int = 80): List<OutputFrame> {
        if (frames.size <= maxFrames) return frames
        val result = mutableListOf<OutputFrame>()
        var accumulatedDelay = 0
        for (i in frames.indices) {
            accumulatedDelay += frames[i].delayMs
            // For i=0 the previous index is clamped to 0, so both buckets match and frame 0 is
            // never kept on its own; its delay rolls into the next kept frame.
            val shouldKeep = i == frames.lastIndex ||
                ((i * maxFrames) / frames.size) != (((i - 1).coerceAtLeast(0) * maxFrames) / frames.size)
            if (shouldKeep) {
                result.add(
                    OutputFrame(
                        sourceIndex = frames[i].sourceIndex,
                        delayMs = accumulatedDelay.coerceAtLeast(20)
                    )
                )
                accumulatedDelay = 0
            }
        }
        // Bucketing yields at most maxFrames kept frames plus the forced last one, so take() trims
        // any extra and keeps the result within the limit.
        return result.take(maxFrames)
    }

    /**
     * Merges runs of short frames so that every output frame lasts at least a target delay chosen
     * from the clip's average frame rate. The final list then passes through capOutputFrames with
     * its default cap of 80. Empty input gives an empty plan.
     */
    private fun buildAdaptiveFramePlan(frameDurationsMs: List<Int>): List<OutputFrame> {
        if (frameDurationsMs.isEmpty()) return emptyList()

        val normalizedDurations = frameDurationsMs.map { it.coerceAtLeast(20) }
        val totalDurationMs = normalizedDurations.sum().coerceAtLeast(1)
        // Because delays are first raised to at least 20 ms, effectiveFps can be at most 50.
        // Example: 30 frames of 33 ms total 990 ms, giving about 30.3 fps.
        val effectiveFps = normalizedDurations.size * 1000f / totalDurationMs

        // Faster clips get a longer minimum delay; the 30.3 fps example above gets 80 ms.
        val targetMinDelayMs = when {
            effectiveFps >= 28f -> 80
            effectiveFps >= 20f -> 67
            effectiveFps >= 16f -> 50
            else -> 20
        }

        // At 20 ms, every normalized delay already meets the target, and with two frames or fewer
        // there is nothing worth merging, so the list is only capped.
        if (targetMinDelayMs <= 20 || normalizedDurations.size <= 2) {
            return capOutputFrames(normalizedDurations.mapIndexed { index, delay ->
                OutputFrame(sourceIndex = index, delayMs = delay)
            })
        }

        val kept = mutableListOf<OutputFrame>()
        var accumulatedDelayMs = 0

        // Delays accumulate until they reach the target, and the frame that crosses it is kept
        // with the summed delay. In the 33 ms example the sums run 33, 66, 99, so every third
        // frame is kept at 99 ms and 30 frames become 10. The last frame is always kept, so a
        // short tail is not lost.
        normalizedDurations.forEachIndexed { index, delayMs ->
            accumulatedDelayMs += delayMs
            val isLast = index == normalizedDurations.lastIndex
            if (accumulatedDelayMs >= targetMinDelayMs || isLast) {
                kept.add(
                    OutputFrame(
                        sourceIndex = index,
                        delayMs = accumulatedDelayMs.coerceAtLeast(20)
                    )
                )
                accumulatedDelayMs = 0
            }
        }

        // When no frame was merged, kept has the same size as the input, and the one-to-one plan
        // is returned instead.
        return if (kept.size < normalizedDurations.size) {
            println(
                "GifProcessor: Adaptive frame merge ${normalizedDurations.size} -> ${kept.size}, " +
                    "effectiveFps=${"%.1f".format(effectiveFps)}, targetMinDelay=${targetMinDelayMs}ms"
            )
            capOutputFrames(kept)
        } else {
            capOutputFrames(normalizedDurations.mapIndexed { index, delay ->
                OutputFrame(sourceIndex = index, delayMs = delay)
            })
        }
    }

    // Main processing entry point
    suspend fun processGif(
        context: Context, 
        uri: Uri, 
        pingPong: Boolean = false,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
        preferNativeEncoder: Boolean = false,
        maxQuality: Boolean = false,
        maxFileSizeOverride: Int? = null, // Caps the max file size of every profile
        backgroundColor: Int = Color.BLACK, // Shows through transparent pixels and the margins
        onProgress: (String) -> Unit
    ): ProcessingResult? = withContext(Dispatchers.Default) {
        // Any exception not handled inside is printed and turned into a null result, so callers
        // only see success or null.
        try {
            // 1. Web Optimizer denemesi
            if (preferNativeEncoder) {
                onProgress("ESP uyumlu GIF kodlayici baslatiliyor...")
            } else {
                onProgress("Web GIF motoru baslatiliyor...")
                // The web result is accepted only when it exists, fits profile 1's budget (lowered
                // by any override) and passes format validation; otherwise the native path below
                // runs.
                val webResult = WebGifOptimizer.processGif(context, uri, pingPong, zoom, panX, panY, backgroundColor, onProgress)
                val webValidation = webResult?.let { GifFormatValidator.validate(it.data) }
                val webMaxFileSize = maxFileSizeOverride?.let { minOf(PROFILES[0].maxFileSize, it) }
                    ?: PROFILES[0].maxFileSize
                if (webResult != null &&
                    webResult.data.size <= webMaxFileSize &&
                    webValidation?.isValid == true
                ) {
                    println("GifProcessor: Web optimizer sonucu kullaniliyor. Stage=${webResult.stage}, size=${webResult.data.size}")
                    return@withContext webResult
                }
                if (webResult != null) {
                    println(
                        "GifProcessor: Web sonucu reddedildi. size=${webResult.data.size}, reason=${webValidation?.reason.orEmpty()}"
                    )
                }
            }

            // 2. Native (Yedekli) Motor
            println("GifProcessor: Native ESP uyumlu kodlayici kullanilacak.")
            onProgress("GIF Okunuyor...")

            // A failed or null stream read makes the whole call return null before any profile is
            // tried.
            val rawBytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull() ?: run {
                println("GifProcessor HATA: Dosya okunamadi.")
                return@withContext null
            }

            // Profiles run from the largest budget to the smallest, and the first accepted result
            // ends the call. A profile that fails to decode or encode falls through to the next
            // one.
            for (profile in PROFILES) {
                val effMaxFileSize = maxFileSizeOverride?.let { minOf(profile.maxFileSize, it) } ?: profile.maxFileSize
                onProgress("${profile.label} ile optimize ediliyor...")
                println("GifProcessor: Trying profile: ${profile.label} (maxSide=${profile.maxSide}, maxFrames=${profile.maxFrames}, maxFileSize=$effMaxFileSize)")

                // A new GifDrawable is created for each profile because it is recycled at the end
                // of that profile's pass; a decode exception skips just this profile.
                val gifDrawable = try { GifDrawable(rawBytes) } catch (e: Exception) {
                    println("GifProcessor HATA: GifDrawable: ${e.javaClass.simpleName}: ${e.message}")
                    continue
                }

                // Playback is stopped, and frames are then fetched only through explicit seeks in
                // streamEncodeStage.
                gifDrawable.stop()
                val frameCount = gifDrawable.numberOfFrames
                val srcW = gifDrawable.intrinsicWidth
                val srcH = gifDrawable.intrinsicHeight

                if (srcW <= 0 || srcH <= 0 || frameCount <= 0) {
                    println("GifProcessor HATA: Gecersiz GIF: ${srcW}x${srcH}, $frameCount kare")
                    gifDrawable.recycle()
                    continue
                }

                // Frame durations are raised to at least 20 ms, and a frame whose duration cannot
                // be read counts as 100 ms.
                val frameDurationsMs = (0 until frameCount).map { i ->
                    try { gifDrawable.getFrameDuration(i).coerceAtLeast(20) } catch (_: Exception) { 100 }
                }
                // The adaptive plan is already capped at 80 frames; this second cap applies the
                // profile's smaller limit, such as 35 for profile 4.
                val outputFrames = capOutputFrames(buildAdaptiveFramePlan(frameDurationsMs), profile.maxFrames)
                if (outputFrames.size != frameCount) {
                    onProgress("${profile.label} icin kareler seyreltiliyor (${outputFrames.size}/$frameCount)...")
                }

                // The longer source side is fitted to maxSide and then multiplied by the zoom,
                // clamped to 0.1–4. Example: a 480x360 source at zoom 1 draws at 240x180; at zoom
                // 2 it draws at 480x360. Draw sizes are clamped to 1..960.
                val baseScale = profile.maxSide.toFloat() / maxOf(srcW, srcH)
                val safeZoom = zoom.coerceIn(0.1f, 4f)
                val scale = baseScale * safeZoom
                val drawW = (srcW * scale).toInt().coerceIn(1, profile.maxSide * 4)
                val drawH = (srcH * scale).toInt().coerceIn(1, profile.maxSide * 4)
                // With no zoom and no pan, the output takes the drawn size (at least 2, at most
                // maxSide), so 240x180 stays 240x180. Any zoom or pan uses a square maxSide
                // canvas, and the overflow is cropped.
                val useLegacyFraming = abs(zoom - 1f) <= 0.01f && abs(panX) <= 0.5f && abs(panY) <= 0.5f
                val outW = if (useLegacyFraming) drawW.coerceIn(2, profile.maxSide) else profile.maxSide
                val outH = if (useLegacyFraming) drawH.coerceIn(2, profile.maxSide) else profile.maxSide

                var anyStageProducedOutput = false
                var finalResult: ProcessingResult? = null
                
                // Eğer maxQuality veya orijinal dosya küçükse, 1. aşamadan başla
                val isSmall = rawBytes.size <= 500_000 && outputFrames.size <= 30
                val initialStages = if (maxQuality || isSmall) {
                    STAGES
                } else {
                    // Büyük dosyalar için 2. aşamadan başla
                    STAGES.drop(1)
                }
                
                // Aşamalar arasında geçiş (fallback)
                val stages = initialStages

                val reports = mutableListOf<StageReport>()

                for (config in stages) {
                    // isActive reflects coroutine cancellation, so a cancelled job stops trying
                    // further stages.
                    if (!isActive) break
                    onProgress("${profile.label} - Asama ${config.stageNum}/${stages.last().stageNum} (${outputFrames.size} kare, kalite=${config.sample})...")
                    
                    // An exception during encoding counts like a stage that produced no bytes.
                    val encoded = try {
                        streamEncodeStage(gifDrawable, outputFrames, drawW, drawH, panX, panY, config, pingPong, onProgress, outW, outH, effMaxFileSize, backgroundColor)
                    } catch (e: Exception) {
                        println("Asama ${config.stageNum} exception: ${e.javaClass.simpleName}: ${e.message}")
                        null
                    }
                    
                    if (encoded != null) {
                        anyStageProducedOutput = true
                        val kb = encoded.size / 1024
                        val fmtValid = GifFormatValidator.validate(encoded, profile.maxSide)
                        // Acceptance needs both the byte budget and validation against maxSide; a
                        // rejected stage falls through to the next, coarser one.
                        val accepted = encoded.size <= effMaxFileSize && fmtValid.isValid
                        reports.add(StageReport(config.stageNum, encoded.size.toLong(), accepted))
                        println("Asama ${config.stageNum}: ${encoded.size} byte (${kb}KB) - ${if (accepted) "KABUL" else "RED: ${fmtValid.reason}"}")
                        if (accepted) {
                           finalResult = ProcessingResult(encoded, rawBytes.size.toLong(), encoded.size.toLong(), outW, outH, config.stageNum, reports.toList())
                           break
                        }
                    }
                }

                // The drawable is recycled before any return, so an accepted result does not leak
                // the decoder.
                gifDrawable.recycle()
                if (finalResult != null) return@withContext finalResult

                // The Movie fallback runs only when every stage returned null. Stages that
                // produced oversized or invalid output move on to the next profile instead.
                if (!anyStageProducedOutput) {
                    println("GifProcessor: Streaming basarisiz, Movie API deneniyor...")
                    val movieResult = processWithMovieFallback(rawBytes, outputFrames, drawW, drawH, frameDurationsMs, panX, panY, pingPong, onProgress, profile.maxSide, effMaxFileSize, backgroundColor)
                    if (movieResult != null) return@withContext movieResult
                }
            }

            println("GifProcessor: Tum profiller denendi ve limitleri gecti.")
            null

        } catch (e: Exception) {
            e.printStackTrace()
            println("GifProcessor Kritik Hata: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }


    // ═══════════════════════════════════════════════════════════════
    //  STREAMING ENCODE
    //  Decode → Encode tek geçişte.
    //  Pin-pon dışında bellekte: encoder + tek yeniden kullanılan frame.
    // ═══════════════════════════════════════════════════════════════

    private fun streamEncodeStage(
        gifDrawable: GifDrawable,
        outputFrames: List<OutputFrame>,
        drawW: Int, drawH: Int,
        panX: Float,
        panY: Float,
        config: StageConfig,
        pingPong: Boolean,
        onProgress: (String) -> Unit,
        outW: Int,
        outH: Int,
        maxFileSize: Int,
        backgroundColor: Int
    ): ByteArray? {
        // Encodes one stage while decoding, keeping a single reusable bitmap in memory. It returns
        // null on an empty plan, an early failure, output past the early-stop limit, or a failed
        // or tiny result.
        if (outputFrames.isEmpty()) return null

        val frameCount = outputFrames.size
        // Output is abandoned once it passes 1.5 times the budget; for an 850 000-byte budget that
        // is 1 275 000 bytes.
        val earlyStopLimit = (maxFileSize * 1.5).toInt()

        // Centres the drawn frame in the output and shifts it by the pan. Example: outW 240 and
        // drawW 480 give left = -120 + panX, so only the middle of the frame lands on the canvas.
        val left = ((outW - drawW) / 2f + panX).toInt()
        val top = ((outH - drawH) / 2f + panY).toInt()

        val bos = ByteArrayOutputStream()
        val encoder = GifEncoder()
        
        // The setters run in a fixed sequence: sample and dither first, then start on the byte
        // stream, then repeat and size.
        encoder.setSample(config.sample)
        // Dithering sadece 1. aşamada
        encoder.setDither(config.stageNum == 1) 
        encoder.start(bos)
        encoder.setRepeat(0)
        encoder.setSize(outW, outH)

        // Ping-pong için frame cache (sadece bu modda gerekli)
        val pingPongCache: MutableList<FrameData>? = if (pingPong && outputFrames.size > 2) mutableListOf() else null

        // Tek bitmap + canvas yeniden kullanılır
        val reusableBmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        // The ping-pong cache above exists only for pingPong with more than two frames. needCache
        // can only be true for 1 ≤ i ≤ size-2, which is impossible with two frames or fewer, so
        // the cache is never null where it is used.
        val reusableCanvas = Canvas(reusableBmp)
        var framesFailed = 0

        for ((i, frame) in outputFrames.withIndex()) {
            val delayMs = frame.delayMs

            // Seek + get frame
            val composedFrame = gifDrawable.seekToFrameAndGet(frame.sourceIndex)

            // Ping-pong cache: sadece gerektiğinde yeni bitmap oluştur
            val needCache = pingPong && i > 0 && i < outputFrames.size - 1
            // Interior frames in ping-pong mode get their own bitmap because they are replayed in
            // reverse later, while the reusable bitmap is overwritten on every iteration.
            val bmpToUse: Bitmap
            if (needCache) {
                // Cache için ayrı bitmap gerekli
                val cacheBmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                val cacheCanvas = Canvas(cacheBmp)
                // Background fill first, so padding and transparent pixels encode as the background
                // instead of the previous frame.
                cacheCanvas.drawColor(backgroundColor)
                // The background is painted first so that transparent pixels and margins show
                // backgroundColor rather than the previous frame's pixels.
                cacheCanvas.clipRect(0, 0, outW, outH)
                cacheCanvas.drawBitmap(composedFrame, null, Rect(left, top, left + drawW, top + drawH), null)
                pingPongCache!!.add(FrameData(cacheBmp, delayMs))
                bmpToUse = cacheBmp
            } else {
                bmpToUse = reusableBmp
                reusableCanvas.drawColor(backgroundColor)
                reusableCanvas.clipRect(0, 0, outW, outH)
                reusableCanvas.drawBitmap(composedFrame, null, Rect(left, top, left + drawW, top + drawH), null)
            }
            // seekToFrameAndGet returns a new bitmap each call; it is recycled as soon as it has
            // been drawn.
            composedFrame.recycle()

            // Encode
            encoder.setDelay(delayMs)
            // The posterized copy is a separate bitmap; it is recycled right after encoding, and
            // the source bitmap is kept.
            val added = if (config.posterize) {
                val poster = applyPosterize(bmpToUse) 
                val success = encoder.addFrame(poster)
                poster.recycle()
                success
            } else {
                encoder.addFrame(bmpToUse)
            }
            // A failure among the first three frames aborts the stage and frees its bitmaps; later
            // failures only skip that frame and are counted.
            if (!added) {
                framesFailed++
                println("Aşama ${config.stageNum}: kare $i addFrame başarısız (toplam hata: $framesFailed)")
                if (framesFailed >= 1 && i < 3) {
                    println("Aşama ${config.stageNum}: ilk kareler başarısız, encode iptal.")
                    reusableBmp.recycle(); pingPongCache?.forEach { it.bitmap.recycle() }
                    return null
                }
            }

            // Erken durdurma: çok büyükse devam etmenin anlamı yok
            if (i % 5 == 4 && bos.size() > earlyStopLimit) {
                // The size check runs only after frames i = 4, 9, 14 and so on.
                println("Aşama ${config.stageNum}: ${bos.size()} byte — erken durdurma (>${earlyStopLimit / 1024}KB).")
                reusableBmp.recycle(); pingPongCache?.forEach { it.bitmap.recycle() }
                return null
            }

            // Progress is reported on frames 1, 11, 21 and so on.
            if (i % 10 == 0) {
                onProgress("Aşama ${config.stageNum} kodlanıyor: ${i + 1}/$frameCount")
            }
        }

        // Ping-pong: geri kalan frame'leri cache'den ekle
        pingPongCache?.let { cache ->
            if (cache.isNotEmpty()) {
                // The cached interior frames are appended in reverse, so 5 frames play as 0 1 2 3
                // 4 3 2 1 and loop back to 0 without repeating either end. In this phase addFrame
                // results are ignored, and the size is checked after every frame.
                onProgress("Aşama ${config.stageNum}: Pin-Pon frame'leri ekleniyor...")
                for (i in (cache.size - 1) downTo 0) {
                    val fd = cache[i]
                    encoder.setDelay(fd.delayMs)
                    if (config.posterize) {
                        val poster = applyPosterize(fd.bitmap)
                        encoder.addFrame(poster)
                        poster.recycle()
                    } else {
                        encoder.addFrame(fd.bitmap)
                    }
                    if (bos.size() > earlyStopLimit) {
                        println("Aşama ${config.stageNum}: Pin-Pon sırasında erken durdurma.")
                        reusableBmp.recycle(); cache.forEach { it.bitmap.recycle() }
                        return null
                    }
                }
                // Cache bitmaps are recycled only after all of them have been encoded.
                cache.forEach { it.bitmap.recycle() }
            }
        }
        reusableBmp.recycle()

        // A failed finish, or output of 10 bytes or less, is treated as a failed stage.
        if (!encoder.finish()) return null
        val result = bos.toByteArray()
        // Boş veya çok küçük (<=10 byte) çıktı geçersiz GIF — hata olarak işaretle
        if (result.size <= 10) {
            println("Aşama ${config.stageNum}: çıktı çok küçük (${result.size} byte) — encode başarısız.")
            return null
        }
        return result
    }



    // ═══════════════════════════════════════════════════════════════
    //  MOVIE API FALLBACK (eğer Canvas/GifDrawable başarısız olursa)
    // ═══════════════════════════════════════════════════════════════

    private fun processWithMovieFallback(
        rawBytes: ByteArray, 
        outputFrames: List<OutputFrame>,
        drawW: Int, 
        drawH: Int,
        frameDurationsMs: List<Int>, 
        panX: Float, 
        panY: Float,
        pingPong: Boolean,
        onProgress: (String) -> Unit,
        maxSide: Int,
        maxFileSize: Int,
        backgroundColor: Int
    ): ProcessingResult? {
        // Batch extract
        val rawFrames = extractFramesWithMovie(rawBytes, outputFrames, drawW, drawH, frameDurationsMs, panX, panY, onProgress, maxSide, backgroundColor)
        // Extraction yielding no frames means this path cannot help either.
        if (rawFrames.isEmpty()) {
            println("GifProcessor HATA: Movie fallback — hiç kare çıkarılamadı.")
            return null
        }
        
        val frames = rawFrames
        
        // Unlike the streaming path, all four stages are tried here. Format validation happens
        // inside batchEncodeStage, so only the size is checked at this point.
        for (config in STAGES) {
            onProgress("Aşama ${config.stageNum}/4 (${frames.size} kare)...")
            val encodedData = batchEncodeStage(frames, config, pingPong, onProgress, maxSide, maxFileSize)
            if (encodedData != null) {
                val ok = encodedData.size <= maxFileSize
                println("Aşama ${config.stageNum}: ${encodedData.size} byte — ${if (ok) "✓ KABUL" else "✗ çok büyük"}")
                if (ok) {
                    frames.forEach { it.bitmap.recycle() }
                    // Movie frames are always drawn on a maxSide square, so the reported size is
                    // maxSide x maxSide. No stage reports are collected on this path.
                    return ProcessingResult(encodedData, rawBytes.size.toLong(), encodedData.size.toLong(), maxSide, maxSide, config.stageNum)
                }
            }
        }
        // The extracted bitmaps belong to this method and are freed whether or not a stage
        // succeeded.
        frames.forEach { it.bitmap.recycle() }
        return null
    }

    /**
     * Renders every source frame with Movie, at its cumulative start time, onto a maxSide square.
     * It keeps only the frames named by outputFrames, each carrying the plan's merged delay, and
     * returns an empty list when Movie cannot decode the bytes.
     */
    private fun extractFramesWithMovie(
        rawBytes: ByteArray, 
        outputFrames: List<OutputFrame>,
        drawW: Int, 
        drawH: Int,
        frameDurationsMs: List<Int>,
        panX: Float = 0f,
        panY: Float = 0f,
        onProgress: (String) -> Unit,
        maxSide: Int,
        backgroundColor: Int
    ): List<FrameData> {
        val movie = Movie.decodeByteArray(rawBytes, 0, rawBytes.size)
        // A null decode, a zero size or a zero duration means no frame can be sampled.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0 || movie.duration() <= 0) {
            println("GifProcessor: Movie decode başarısız veya geçersiz GIF.")
            return emptyList()
        }

        val totalDuration = movie.duration()
        // The scales map the movie onto the planned draw size. The offsets centre that size in the
        // square using integer division before the pan is added, so 240 and 180 give (240-180)/2 =
        // 30 plus panX.
        val scaleX = drawW.toFloat() / movie.width().toFloat()
        val scaleY = drawH.toFloat() / movie.height().toFloat()
        val offsetX = (maxSide - drawW) / 2 + panX
        val offsetY = (maxSide - drawH) / 2 + panY

        val frames = mutableListOf<FrameData>()
        val totalFrames = frameDurationsMs.size
        
        var targetTimeMs = 0
        var nextOutputIndex = 0
        // The loop walks every source frame, not only the kept ones, because the seek time is the
        // running sum of all earlier durations.
        for (i in frameDurationsMs.indices) {
            val durationMs = frameDurationsMs.getOrElse(i) { 100 }
            // Frame i is drawn at the sum of the durations before it, wrapped by the movie length.
            // With 100 ms frames, frame 3 seeks to 300 ms.
            val seekTime = if (totalDuration > 0) (targetTimeMs % totalDuration) else 0
            
            val bmp = Bitmap.createBitmap(maxSide, maxSide, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(backgroundColor)
            canvas.clipRect(0, 0, maxSide, maxSide)
            
            movie.setTime(seekTime)
            canvas.save()
            canvas.translate(offsetX, offsetY)
            canvas.scale(scaleX, scaleY)
            movie.draw(canvas, 0f, 0f)
            canvas.restore()

            // outputFrames are built with increasing sourceIndex, so one pointer is enough.
            // Example: a plan of [2, 3] keeps frames 2 and 3 and recycles the bitmaps for 0 and 1.
            val isLastInPacedGroup =
                nextOutputIndex < outputFrames.size && outputFrames[nextOutputIndex].sourceIndex == i
            if (isLastInPacedGroup) {
                frames.add(FrameData(bmp, outputFrames[nextOutputIndex].delayMs))
                nextOutputIndex++
            } else {
                bmp.recycle()
            }
            targetTimeMs += durationMs

            if (i % 10 == 0) {
                onProgress("Kareler Yükleniyor (${i + 1}/$totalFrames)...")
            }
        }
        
        return frames
    }

    /**
     * Encodes frames that are already rendered, in the same call order as streamEncodeStage, onto
     * a maxSide square. It returns bytes only if they finish, exceed 10 bytes and pass validation;
     * any exception yields null.
     */
    private fun batchEncodeStage(frames: List<FrameData>, config: StageConfig, pingPong: Boolean, onProgress: (String) -> Unit, maxSide: Int, maxFileSize: Int): ByteArray? {
        if (frames.isEmpty()) return null
        val earlyStopLimit = (maxFileSize * 1.5).toInt()
        try {
            val bos = ByteArrayOutputStream()
            val encoder = GifEncoder()
            encoder.setSample(config.sample)
            encoder.setDither(config.stageNum == 1)
            encoder.start(bos)
            encoder.setRepeat(0)
            encoder.setSize(maxSide, maxSide)

            var framesFailed = 0
            // Same failure rule as the streaming path: any failed frame among the first three
            // aborts, and later failures are skipped.
            for ((idx, fd) in frames.withIndex()) {
                encoder.setDelay(fd.delayMs)
                val added = if (config.posterize) {
                    val posterBmp = applyPosterize(fd.bitmap)
                    val success = encoder.addFrame(posterBmp)
                    posterBmp.recycle()
                    success
                } else {
                    encoder.addFrame(fd.bitmap)
                }
                if (!added) {
                    framesFailed++
                    if (framesFailed >= 1 && idx < 3) return null
                }
                // The early-stop check runs every fifth frame, and progress is reported every
                // tenth.
                if (idx % 5 == 4 && bos.size() > earlyStopLimit) return null
                if (idx % 10 == 0) onProgress("Aşama ${config.stageNum} kodlanıyor: ${idx + 1}/${frames.size}")
            }

            // The reverse pass reuses the extracted bitmaps from index size-2 down to 1, so no
            // cache copy is needed.
            if (pingPong && frames.size > 2) {
                onProgress("Aşama ${config.stageNum}: Pin-Pon...")
                for (i in (frames.size - 2) downTo 1) {
                    val fd = frames[i]
                    encoder.setDelay(fd.delayMs)
                    if (config.posterize) {
                        val posterBmp = applyPosterize(fd.bitmap)
                        encoder.addFrame(posterBmp)
                        posterBmp.recycle()
                    } else {
                        encoder.addFrame(fd.bitmap)
                    }
                    if (bos.size() > earlyStopLimit) return null
                }
            }

            if (encoder.finish()) {
                val result = bos.toByteArray()
                // Boş veya çok küçük (<=10 byte) çıktı geçersiz GIF
                if (result.size > 10) {
                    // Validation is done here, so the caller only compares sizes.
                    val fmt = GifFormatValidator.validate(result, maxSide)
                    if (!fmt.isValid) return null
                    return result
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        // Reached on an early stop, a failed finish, tiny or invalid output, or any caught
        // exception.
        return null
    }

    // Posterization: keeps the top 3 bits of each RGB channel, alpha unchanged
    private fun applyPosterize(src: Bitmap): Bitmap {
        // Returns a new bitmap and leaves src untouched; the caller must recycle the copy.
        val width = src.width
        val height = src.height
        val pixels = IntArray(width * height)
        src.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val a = pixels[i] ushr 24
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val b = pixels[i] and 0xFF
            // Masking with 0xE0 zeroes the low 5 bits, leaving 8 levels per channel: 0xFF becomes
            // 0xE0 and 0x9F becomes 0x80.
            val nr = r and 0xE0
            val ng = g and 0xE0
            val nb = b and 0xE0
            pixels[i] = (a shl 24) or (nr shl 16) or (ng shl 8) or nb
        }
        // The result is always ARGB_8888, whatever the source's config.
        val dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        dstBmp.setPixels(pixels, 0, width, 0, 0, width, height)
        return dstBmp
    }
}
