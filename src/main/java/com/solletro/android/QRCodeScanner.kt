package com.solletro.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.solletro.android.locale.AppStrings
import java.util.concurrent.Executors

/** One camera frame's luminance (Y) plane, [rowStride] bytes a row. */
class QrFrame(val luminance: ByteArray, val width: Int, val height: Int, val rowStride: Int)

/**
 * The camera behind [QRCodeScanner]: the back camera through CameraX on a phone ([CameraXQrCamera]).
 * A host without a camera provides its own through [LocalQrCamera].
 */
interface QrCamera {
    /**
     * Starts the preview in [previewView] and frame analysis while [owner] is alive. [onCamera]
     * gets the bound camera (null when none could be bound), [onFrame] each frame, on a worker
     * thread. Closing the result stops both.
     */
    fun start(
        context: Context,
        owner: LifecycleOwner,
        previewView: PreviewView,
        onCamera: (Camera?) -> Unit,
        onFrame: (QrFrame) -> Unit
    ): AutoCloseable
}

object CameraXQrCamera : QrCamera {
    override fun start(
        context: Context,
        owner: LifecycleOwner,
        previewView: PreviewView,
        onCamera: (Camera?) -> Unit,
        onFrame: (QrFrame) -> Unit
    ): AutoCloseable {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // Only the newest frame is analysed; frames arriving while one is decoded are dropped.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(analysisExecutor) { image ->
            image.use {
                val plane = it.planes[0]
                val buffer = plane.buffer
                val bytes = ByteArray(buffer.remaining()).also { b -> buffer.get(b) }
                onFrame(QrFrame(bytes, it.width, it.height, plane.rowStride))
            }
        }
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // No camera (or no CameraX implementation) leaves the scanner without frames.
            val camera = runCatching {
                providerFuture.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.getOrNull()
            onCamera(camera)
        }, mainExecutor)
        return AutoCloseable {
            analysis.clearAnalyzer()
            providerFuture.addListener({
                runCatching { providerFuture.get().unbind(preview, analysis) }
            }, mainExecutor)
            analysisExecutor.shutdown()
        }
    }
}

val LocalQrCamera = staticCompositionLocalOf<QrCamera> { CameraXQrCamera }

/** Decodes a QR code in [frame]; null when the frame holds none that can be read. */
fun decodeQrFrame(frame: QrFrame): String? {
    val source = PlanarYUVLuminanceSource(
        frame.luminance, frame.rowStride, frame.height, 0, 0, frame.width, frame.height, false
    )
    return try {
        QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )
        ).text
    } catch (e: ReaderException) {
        null
    }
}

/**
 * Camera preview that reports every QR code it reads to [onQrCodeScanned] on the main thread, as
 * often as the code stays in view. Asks for the camera permission when it is missing.
 */
@Composable
fun QRCodeScanner(onQrCodeScanned: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val qrCamera = LocalQrCamera.current
    val camera = remember { mutableStateOf<Camera?>(null) }
    val torchEnabled = remember { mutableStateOf(false) }
    val exposureIndex = remember { mutableIntStateOf(0) }
    val callback by rememberUpdatedState(QrCodeCallback(onQrCodeScanned))

    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    if (!hasPermission) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(AppStrings.get("camera_permission_required"))
        }
        return
    }

    val previewView = remember { PreviewView(context) }
    DisposableEffect(qrCamera, lifecycleOwner) {
        val mainHandler = Handler(Looper.getMainLooper())
        val session = qrCamera.start(context, lifecycleOwner, previewView, { camera.value = it }) { frame ->
            decodeQrFrame(frame)?.let { text -> mainHandler.post { callback(text) } }
        }
        onDispose {
            session.close()
            camera.value = null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { CenterFocusAction(camera)() } }
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                AppStrings.get("scan_qr_hint"),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            val exposureState = camera.value?.cameraInfo?.exposureState
            if (exposureState != null && exposureState.isExposureCompensationSupported) {
                val range = exposureState.exposureCompensationRange
                Slider(
                    value = exposureIndex.intValue.toFloat(),
                    onValueChange = ExposureChangeListener(exposureIndex, camera),
                    valueRange = range.lower.toFloat()..range.upper.toFloat()
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                IconButton(onClick = TorchToggleAction(torchEnabled, camera)) { TorchIcon(torchEnabled)() }
                IconButton(onClick = CenterFocusAction(camera), content = centerFocusIcon)
                IconButton(onClick = ResetExposureAction(exposureIndex, camera), content = resetExposureIcon)
            }
        }
    }
}
