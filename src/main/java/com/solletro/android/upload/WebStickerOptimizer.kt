/*
 * Optimizes animated WebP stickers by running them through a JavaScript page, loaded from app
 * assets inside a hidden WebView, and returns the bytes that page produces. A single WebView is
 * created lazily on the main thread and kept for later calls, and its readiness is signalled once
 * the asset page finishes loading. Each request reads the source into memory, Base64-encodes it
 * and splits it into chunks that the page pulls through the bridge getters. The page then streams
 * its output back through beginResult, appendResultChunk and finishResult, which complete a
 * deferred the caller awaits. A mutex makes calls take turns on the shared bridge, and a custom
 * WebViewClient serves the fixed host's /assets/ paths from the app's assets folder.
 */
package com.solletro.android.upload

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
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

object WebStickerOptimizer {

    /**
     * stage and optimizedSize are whatever the page reports, and optimizedSize is not checked
     * against data.size.
     */
    data class ProcessingResult(
        val data: ByteArray,
        val optimizedSize: Long,
        val stage: Int
    )

    private const val PAGE_HOST = "appassets.androidplatform.net"
    private const val PAGE_URL = "https://$PAGE_HOST/assets/sticker_optimizer.html"
    /**
     * This also bounds the readiness wait inside processAnimatedWebp.
     */
    private const val PREWARM_TIMEOUT_MS = 15_000L
    private const val PROCESS_TIMEOUT_MS = 180_000L
    /**
     * Counted in Base64 characters, not bytes: a 300 KB input (307,200 bytes) becomes 409,600
     * characters, which splits into 4 chunks: 3 of 131,072 characters and a last one of 16,384.
     */
    private const val BRIDGE_CHUNK_SIZE = 128 * 1024

    /**
     * Written only inside obtainEngine on the main thread, and never cleared once set.
     */
    @Volatile
    private var warmEngine: WarmEngine? = null

    private val requestLock = Mutex()

    /**
     * A timeout here is ignored, and the engine stays cached so a later call can still wait on it.
     */
    suspend fun prewarm(context: Context) {
        val engine = obtainEngine(context)
        withContext(Dispatchers.Main) {
            withTimeoutOrNull(PREWARM_TIMEOUT_MS) { engine.readyDeferred.await() }
        }
    }

    suspend fun processAnimatedWebp(
        context: Context,
        uri: Uri,
        backgroundColor: Int,
        onProgress: (String) -> Unit
    ): ProcessingResult? {
        // Null when the resolver gives no stream, which makes the whole call return null.
        val inputData = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return null

        println("WebStickerOptimizer: processing ${inputData.size / 1024}KB")

        // NO_WRAP keeps line breaks out of the string, so the chunks can be joined as they are.
        val base64 = Base64.encodeToString(inputData, Base64.NO_WRAP)
        val chunks = base64.chunked(BRIDGE_CHUNK_SIZE)
        val engine = obtainEngine(context)
        val deferred = CompletableDeferred<ProcessingResult?>()
        val requestPayload = RequestPayload(
            sourceChunks = chunks,
            sourceByteSize = inputData.size,
            backgroundColor = backgroundColor,
            onProgress = onProgress,
            resultDeferred = deferred
        )

        return withContext(Dispatchers.Main) {
            // Readiness is awaited before the lock is taken, so a readiness timeout returns null
            // without touching the bridge.
            val ready = withTimeoutOrNull(PREWARM_TIMEOUT_MS) {
                engine.readyDeferred.await()
                true
            } ?: false
            if (!ready) {
                println("WebStickerOptimizer: ready timeout")
                return@withContext null
            }

            // The bridge holds one request at a time, so calls take turns through the lock,
            // and the page reads its input through the bridge getters.
            requestLock.lock()
            // Set only after the lock is held, so the previous caller's clearRequest has already
            // run.
            engine.bridge.beginRequest(requestPayload)
            try {
                // The page reads its input itself through the bridge getters and answers through
                // the result callbacks, so no JavaScript return value is used.
                engine.webView.evaluateJavascript("window.optimizeStickerFromAndroidInput();", null)
                // Null covers both a timeout and a page that called onError.
                val result = withTimeoutOrNull(PROCESS_TIMEOUT_MS) { deferred.await() }
                if (result == null) {
                    println("WebStickerOptimizer: process timeout or null result")
                } else {
                    println("WebStickerOptimizer: result stage=${result.stage}, size=${result.optimizedSize / 1024}KB")
                }
                result
            } finally {
                // The finally block also runs on cancellation, so the lock is released on every
                // path out of the try.
                engine.bridge.clearRequest(deferred)
                requestLock.unlock()
            }
        }
    }

    private suspend fun obtainEngine(context: Context): WarmEngine {
        return withContext(Dispatchers.Main) {
            // Running on Main makes the check-and-create a single step, so no second WebView is
            // built. The application context is used so the cached WebView does not hold the
            // caller's context.
            warmEngine ?: WarmEngine(context.applicationContext).also { warmEngine = it }
        }
    }

    private class WarmEngine(appContext: Context) {
        /**
         * Never reset, so if the page never finishes loading, every call waits out the full
         * timeout.
         */
        val readyDeferred = CompletableDeferred<Unit>()
        val bridge = OptimizerBridge(Handler(Looper.getMainLooper()))
        val webView: WebView = WebView(appContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(bridge, "AndroidBridge")
            webChromeClient = WebChromeClient()
            webViewClient = AssetWebViewClient(appContext) {
                if (!readyDeferred.isCompleted) readyDeferred.complete(Unit)
            }
            loadUrl(PAGE_URL)
        }
    }

    private data class RequestPayload(
        val sourceChunks: List<String>,
        val sourceByteSize: Int,
        val backgroundColor: Int,
        val onProgress: (String) -> Unit,
        val resultDeferred: CompletableDeferred<ProcessingResult?>
    )

    private class OptimizerBridge(
        private val mainHandler: Handler
    ) {
        /**
         * Bridge methods are called from the WebView's JavaScript thread, while beginRequest and
         * clearRequest run on the main thread.
         */
        @Volatile
        private var request: RequestPayload? = null
        /**
         * Also serves as the monitor that guards stage and optimizedSize.
         */
        private val resultBuilder = StringBuilder()
        private var stage: Int = 0
        private var optimizedSize: Int = 0

        fun beginRequest(request: RequestPayload) {
            synchronized(resultBuilder) {
                resultBuilder.setLength(0)
                stage = 0
                optimizedSize = 0
            }
            this.request = request
        }

        fun clearRequest(resultDeferred: CompletableDeferred<ProcessingResult?>) {
            // Identity check, so a late clear from one call cannot wipe a newer call's request.
            if (request?.resultDeferred === resultDeferred) {
                request = null
                synchronized(resultBuilder) { resultBuilder.setLength(0) }
            }
        }

        @JavascriptInterface
        fun getSourceChunkCount(): Int = request?.sourceChunks?.size ?: 0

        @JavascriptInterface
        fun getSourceChunk(index: Int): String {
            // Returns an empty string when there is no request or the index is out of range.
            val chunks = request?.sourceChunks ?: return ""
            return if (index in chunks.indices) chunks[index] else ""
        }

        @JavascriptInterface
        fun getSourceByteSize(): Int = request?.sourceByteSize ?: 0

        @JavascriptInterface
        fun getBackgroundColor(): Int = request?.backgroundColor ?: Color.BLACK

        @JavascriptInterface
        fun onProgress(message: String) {
            // Messages that arrive while no request is active are dropped.
            val req = request ?: return
            println("WebStickerOptimizer: $message")
            // Posted so the caller's callback runs on the main thread, not on the bridge thread.
            mainHandler.post { req.onProgress(message) }
        }

        @JavascriptInterface
        fun beginResult(stage: Int, optimizedSize: Int) {
            synchronized(resultBuilder) {
                resultBuilder.setLength(0)
                this.stage = stage
                this.optimizedSize = optimizedSize
            }
        }

        @JavascriptInterface
        fun appendResultChunk(chunk: String) {
            synchronized(resultBuilder) { resultBuilder.append(chunk) }
        }

        @JavascriptInterface
        fun finishResult() {
            // With no active request, the accumulated text is left undecoded.
            val req = request ?: return
            val result = synchronized(resultBuilder) {
                val bytes = Base64.decode(resultBuilder.toString(), Base64.DEFAULT)
                ProcessingResult(
                    data = bytes,
                    optimizedSize = optimizedSize.toLong(),
                    stage = stage
                )
            }
            // Whichever of finishResult and onError arrives first decides the outcome, and later
            // calls are ignored.
            if (!req.resultDeferred.isCompleted) {
                req.resultDeferred.complete(result)
            }
        }

        @JavascriptInterface
        fun onError(message: String) {
            val req = request ?: return
            println("WebStickerOptimizer ERROR: $message")
            mainHandler.post { req.onProgress(message) }
            if (!req.resultDeferred.isCompleted) {
                // An error yields null rather than a partial result.
                req.resultDeferred.complete(null)
            }
        }
    }

    private class AssetWebViewClient(
        private val context: Context,
        private val onPageReady: (WebView) -> Unit
    ) : WebViewClient() {
        /**
         * Makes onPageReady fire only once, even if the page reloads.
         */
        private var started = false

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val uri = request?.url ?: return null
            // Returning null hands any other scheme or host to the WebView's normal loading.
            if (uri.scheme != "https" || uri.host != PAGE_HOST) return null
            val path = uri.encodedPath ?: return null
            if (!path.startsWith("/assets/")) return null

            // For example, /assets/sticker_optimizer.html maps to the asset file
            // sticker_optimizer.html.
            val assetPath = path.removePrefix("/assets/")
            return try {
                val input = context.assets.open(assetPath)
                WebResourceResponse(mimeTypeFor(assetPath), "utf-8", input)
            } catch (_: Exception) {
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    404,
                    "Not Found",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0))
                )
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!started && url == PAGE_URL) {
                started = true
                onPageReady(view)
            }
        }
    }

    /**
     * Matching ignores case, so "main.JS" gets application/javascript, while an unlisted extension
     * such as ".wasm" falls back to application/octet-stream.
     */
    private fun mimeTypeFor(path: String): String = when {
        path.endsWith(".html", ignoreCase = true) -> "text/html"
        path.endsWith(".js", ignoreCase = true) -> "application/javascript"
        path.endsWith(".css", ignoreCase = true) -> "text/css"
        path.endsWith(".json", ignoreCase = true) -> "application/json"
        else -> "application/octet-stream"
    }
}
