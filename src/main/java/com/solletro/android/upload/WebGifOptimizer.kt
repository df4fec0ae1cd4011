/*
 * Runs GIF optimization inside a single long-lived WebView that loads a page from the app's assets
 * and talks to it through a JavaScript bridge. processGif reads the source bytes, Base64-encodes
 * and splits them, and stores them with the caller's options in OptimizerBridge. It then calls a
 * page function that pulls the input back through the bridge getters. The page reports progress,
 * per-stage sizes and the result as Base64 chunks, and finishResult checks and decodes them and
 * completes the deferred that processGif awaits under a timeout. WarmEngine is created lazily on
 * the main thread and shared by all calls, and a mutex lets only one request occupy the bridge at
 * a time.
 */
package com.solletro.android.upload

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * GIF optimizasyonunu arka planda canli tutulan bir WebView icinde yapar.
 *
 * WebView, assets altindaki gif_optimizer.html sayfasini yukler. Kaynak GIF
 * baytlari Base64 parcalari halinde `AndroidBridge` uzerinden sayfaya verilir,
 * sonuc da yine Base64 parcalari halinde geri doner. Web sonucu alinamazsa ya
 * da bozuksa null dondurulur.
 */
object WebGifOptimizer {

    /**
     * Requests to this host under /assets/ are served from the app's assets by AssetWebViewClient,
     * and PAGE_URL must use it so the onPageFinished match fires.
     */
    private const val PAGE_HOST = "appassets.androidplatform.net"
    private const val PAGE_URL =
        "https://appassets.androidplatform.net/assets/gif_optimizer.html"

    /** Engine sayfasinin hazir olmasi icin beklenecek en uzun sure. */
    private const val PREWARM_TIMEOUT_MS = 15_000L
    /** Tam optimize denemesi icin zaman asimi. */
    private const val PROCESS_TIMEOUT_MS = 180_000L
    /**
     * A 300,000-byte GIF becomes 400,000 Base64 characters, so it is sent as three full chunks of
     * 131,072 characters plus one of 6,784.
     */
    private const val BRIDGE_CHUNK_SIZE = 128 * 1024 // Base64 metninde karakter sayisi

    /**
     * Holds one call's input and callbacks; the bridge getters read from it while it is the active
     * request, and resultDeferred is the handle processGif waits on.
     */
    private data class RequestPayload(
        val sourceChunks: List<String>,
        val sourceByteSize: Int,
        val pingPong: Boolean,
        val zoom: Float,
        val panX: Float,
        val panY: Float,
        val backgroundColor: Int,
        val onProgress: (String) -> Unit,
        val resultDeferred: CompletableDeferred<GifProcessor.ProcessingResult?>
    )

    /**
     * Exposed to page JavaScript as AndroidBridge, whose methods run on a WebView background
     * thread rather than the main thread. The request reference is therefore volatile, the result
     * buffer and stage list each guard themselves with their own lock, and progress callbacks are
     * reposted to the main handler.
     */
    private class OptimizerBridge(private val mainHandler: Handler) {
        @Volatile private var request: RequestPayload? = null
        private val resultBuilder = StringBuilder()
        private val stageReports = ArrayList<GifProcessor.StageReport>()
        private var stage = 0
        private var optimizedSize = 0
        /**
         * These defaults are restored for every request, and the page overwrites them in
         * beginResult before it sends result chunks.
         */
        private var width = 240
        private var height = 240

        /**
         * Clears state left by any earlier call first and only then publishes the new request to
         * the getters.
         */
        fun beginRequest(request: RequestPayload) {
            synchronized(resultBuilder) {
                resultBuilder.setLength(0)
                stage = 0
                optimizedSize = 0
                width = 240
                height = 240
            }
            synchronized(stageReports) {
                stageReports.clear()
            }
            this.request = request
        }

        /**
         * Only detaches the request if it still belongs to the given deferred, so a finishing call
         * cannot wipe a newer request; stage reports and sizes are left for the next beginRequest
         * to reset.
         */
        fun clearRequest(resultDeferred: CompletableDeferred<GifProcessor.ProcessingResult?>) {
            if (request?.resultDeferred === resultDeferred) {
                request = null
                synchronized(resultBuilder) {
                    resultBuilder.setLength(0)
                }
            }
        }

        /**
         * The getters return neutral defaults (0 chunks, empty string, zoom 1, black) when no
         * request is active, so a page call after clearRequest sees empty input instead of
         * failing.
         */
        @JavascriptInterface
        fun getSourceChunkCount(): Int = request?.sourceChunks?.size ?: 0

        @JavascriptInterface
        fun getSourceChunk(index: Int): String =
            request?.sourceChunks?.getOrNull(index) ?: ""

        @JavascriptInterface
        fun getSourceByteSize(): Int = request?.sourceByteSize ?: 0

        @JavascriptInterface
        fun getPingPong(): Boolean = request?.pingPong ?: false

        @JavascriptInterface
        fun getZoom(): Float = request?.zoom ?: 1f

        @JavascriptInterface
        fun getPanX(): Float = request?.panX ?: 0f

        @JavascriptInterface
        fun getPanY(): Float = request?.panY ?: 0f

        @JavascriptInterface
        fun getBackgroundColor(): Int = request?.backgroundColor ?: Color.BLACK

        @JavascriptInterface
        fun onProgress(message: String) {
            // The request is captured now so the posted callback still reaches this caller even if
            // the request is cleared before the main thread runs it.
            val current = request ?: return
            mainHandler.post { current.onProgress(message) }
        }

        @JavascriptInterface
        fun beginResult(
            stage: Int,
            optimizedSize: Int,
            width: Int,
            height: Int
        ) {
            // Starting a result discards any partial chunks from an earlier attempt and records
            // the metadata that finishResult validates against.
            synchronized(resultBuilder) {
                resultBuilder.setLength(0)
                this.stage = stage
                this.optimizedSize = optimizedSize
                this.width = width
                this.height = height
            }
        }

        @JavascriptInterface
        fun appendResultChunk(chunk: String) {
            synchronized(resultBuilder) {
                resultBuilder.append(chunk)
            }
        }

        @JavascriptInterface
        fun onStageResult(
            stage: Int,
            sizeBytes: Int,
            accepted: Boolean
        ) {
            // Stage outcomes are kept in call order and copied into the final result, with
            // sizeBytes widened to Long.
            synchronized(stageReports) {
                stageReports.add(
                    GifProcessor.StageReport(
                        stage,
                        sizeBytes.toLong(),
                        accepted
                    )
                )
            }
        }

        @JavascriptInterface
        fun finishResult() {
            // Takes a snapshot of the stage reports and decodes the whole accumulated Base64 text
            // in one go.
            val current = request ?: return
            val reports: List<GifProcessor.StageReport> = synchronized(stageReports) {
                stageReports.toList()
            }
            val decoded = synchronized(resultBuilder) {
                Base64.decode(resultBuilder.toString(), Base64.DEFAULT)
            }

            val expected = optimizedSize
            // A non-positive expected size disables the length check; with optimizedSize 5000 and
            // 4998 decoded bytes the check fails.
            val sizeOk = expected <= 0 || decoded.size == expected
            // Boyut beklenenle uyusmuyorsa ya da son 32 bayt icinde GIF trailer'i ';'
            // yoksa web sonucunu reddet; cagiran native kodlayiciya duser.
            val scanStart = maxOf(0, decoded.size - 32)
            // For a 1,000-byte result only bytes 968 to 999 are searched, and for a 10-byte result
            // all ten are; an empty result always fails.
            val trailerOk =
                decoded.isNotEmpty() && (scanStart until decoded.size).any { decoded[it] == 0x3B.toByte() }

            if (!sizeOk || !trailerOk) {
                Log.w(
                    "WebGifOptimizer",
                    "Kopru sonucu BOZUK: decoded=${decoded.size} beklenen=$expected trailer=$trailerOk " +
                        "-> web sonucu reddedildi, native kodlayiciya dusulecek"
                )
                // The isCompleted guard keeps a late or repeated page call from completing a
                // request that is already settled.
                if (!current.resultDeferred.isCompleted) {
                    current.resultDeferred.complete(null)
                }
                return
            }

            // The source size comes from the stored request, and the other fields come from the
            // values given to beginResult.
            val result = GifProcessor.ProcessingResult(
                decoded,
                current.sourceByteSize.toLong(),
                optimizedSize.toLong(),
                width,
                height,
                stage,
                reports
            )

            if (!current.resultDeferred.isCompleted) {
                current.resultDeferred.complete(result)
            }
        }

        @JavascriptInterface
        fun onError(message: String) {
            val current = request ?: return
            // The error text is shown through the progress callback, then the call resolves to
            // null so processGif returns without waiting for its timeout.
            mainHandler.post { current.onProgress(message) }
            if (!current.resultDeferred.isCompleted) {
                current.resultDeferred.complete(null)
            }
        }
    }

    /**
     * Owns the WebView, its bridge and a deferred that completes once the optimizer page has
     * loaded; it builds a WebView, so it must be created on the main thread.
     */
    private class WarmEngine(appContext: Context) {
        val readyDeferred = CompletableDeferred<Unit>()
        val bridge = OptimizerBridge(Handler(Looper.getMainLooper()))
        val webView: WebView = WebView(appContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.mediaPlaybackRequiresUserGesture = false
            // The bridge is registered before loadUrl so that AndroidBridge exists on the page
            // that gets loaded.
            addJavascriptInterface(bridge, "AndroidBridge")
            webChromeClient = WebChromeClient()
            // Readiness is completed at most once, on the first finished load of PAGE_URL.
            webViewClient = AssetWebViewClient(appContext) { _ ->
                if (!readyDeferred.isCompleted) {
                    readyDeferred.complete(Unit)
                }
            }
            loadUrl(PAGE_URL)
        }
    }

    /**
     * Read and written only inside obtainEngine on the main thread with no suspension in between,
     * so two callers cannot create two WebViews.
     */
    @Volatile
    private var warmEngine: WarmEngine? = null

    /**
     * Serializes processGif calls, since the bridge holds a single request.
     */
    private val requestLock = Mutex()

    /**
     * WebView engine'ini onceden olusturur ve sayfa hazir olana kadar
     * en fazla [PREWARM_TIMEOUT_MS] bekler.
     */
    suspend fun prewarm(context: Context) {
        val engine = obtainEngine(context)
        withContext(Dispatchers.Main) {
            // A timeout here is silent; processGif waits for readiness again on its own.
            withTimeoutOrNull(PREWARM_TIMEOUT_MS) {
                engine.readyDeferred.await()
            }
        }
    }

    /**
     * Returns null when the URI cannot be opened, the page is not ready within PREWARM_TIMEOUT_MS,
     * the page reports an error or a bad result, or no result arrives within PROCESS_TIMEOUT_MS.
     */
    suspend fun processGif(
        context: Context,
        uri: Uri,
        pingPong: Boolean,
        zoom: Float,
        panX: Float,
        panY: Float,
        backgroundColor: Int,
        onProgress: (String) -> Unit
    ): GifProcessor.ProcessingResult? {
        // Kaynak GIF'i byte[] olarak bir kez oku.
        val rawBytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return null

        // NO_WRAP keeps line breaks out of the text, so the chunks concatenate back to exactly
        // this encoding.
        val base64 = Base64.encodeToString(rawBytes, Base64.NO_WRAP)
        val chunked = base64.chunked(BRIDGE_CHUNK_SIZE)

        val engine = obtainEngine(context)

        val resultDeferred = CompletableDeferred<GifProcessor.ProcessingResult?>()
        val request = RequestPayload(
            sourceChunks = chunked,
            sourceByteSize = rawBytes.size,
            pingPong = pingPong,
            zoom = zoom,
            panX = panX,
            panY = panY,
            backgroundColor = backgroundColor,
            onProgress = onProgress,
            resultDeferred = resultDeferred
        )

        // The readiness wait and the request run on the main thread, where the WebView must be
        // used.
        return withContext(Dispatchers.Main) {
            val ready = withTimeoutOrNull(PREWARM_TIMEOUT_MS) {
                engine.readyDeferred.await()
                true
            } ?: return@withContext null
            if (!ready) return@withContext null

            // The request must be in place before the script runs, because the page pulls its
            // input through the bridge. The bridge holds one request at a time, so calls take
            // turns through the lock.
            requestLock.lock()
            engine.bridge.beginRequest(request)
            try {
                engine.webView.evaluateJavascript(
                    "window.optimizeGifFromAndroidInput();",
                    null
                )
                // Yields null once the timeout passes, and the finally block still detaches the
                // request.
                withTimeoutOrNull(PROCESS_TIMEOUT_MS) {
                    resultDeferred.await()
                }
            } finally {
                // Passing this call's deferred makes the clear do nothing if another request has
                // already replaced it.
                engine.bridge.clearRequest(resultDeferred)
                requestLock.unlock()
            }
        }
    }

    private suspend fun obtainEngine(context: Context): WarmEngine {
        return withContext(Dispatchers.Main) {
            val existing = warmEngine
            if (existing != null) return@withContext existing
            // The application context is used so the cached WebView does not keep an activity
            // alive.
            val fresh = WarmEngine(context.applicationContext)
            warmEngine = fresh
            fresh
        }
    }

    private fun mimeTypeFor(path: String): String {
        // Matching ignores case, so engine.JS maps to application/javascript; any other extension,
        // such as .wasm, gets application/octet-stream.
        return when {
            path.endsWith(".html", true) -> "text/html"
            path.endsWith(".js", true)   -> "application/javascript"
            path.endsWith(".css", true)  -> "text/css"
            path.endsWith(".json", true) -> "application/json"
            else -> "application/octet-stream"
        }
    }

    /**
     * Serves the optimizer page and its resources from the app's assets under an https origin and
     * signals once the page has loaded.
     */
    private class AssetWebViewClient(
        private val context: Context,
        private val onPageReady: (WebView) -> Unit
    ) : WebViewClient() {
        private var started = false

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val url = request?.url ?: return null
            // Any other scheme, host or path returns null, which lets the WebView load it
            // normally.
            if (url.scheme != "https" || url.host != PAGE_HOST) return null
            val encodedPath = url.encodedPath ?: return null
            if (!encodedPath.startsWith("/assets/")) return null

            // For /assets/gif_optimizer.html this opens gif_optimizer.html from the assets folder.
            val assetPath = encodedPath.removePrefix("/assets/")
            return try {
                val stream = context.assets.open(assetPath)
                WebResourceResponse(mimeTypeFor(assetPath), "utf-8", stream)
            } catch (_: Exception) {
                // A missing asset becomes an explicit 404 with an empty body instead of falling
                // through to the network.
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    404,
                    "Not Found",
                    emptyMap<String, String>(),
                    ByteArrayInputStream(ByteArray(0))
                )
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The started flag limits onPageReady to a single call even if the page loads again.
            if (started) return
            if (url == PAGE_URL) {
                started = true
                onPageReady(view)
            }
        }
    }
}
