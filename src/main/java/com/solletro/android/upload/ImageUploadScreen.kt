/*
 * Builds a Compose screen where the user picks a photo, crops it to a square, previews it, picks
 * an upload quality, sets two byte-swap flags and starts an upload through UploadViewModel. The
 * "Resim Seç" button opens the photo picker. A non-null pick starts uCrop with a cache file as its
 * target. A successful crop stores the result in croppedImageUri and shows its size. Everything
 * the user sets is kept locally with remember, while upload progress comes only from
 * viewModel.uploadState.
 */
package com.solletro.android.upload

import android.app.Activity
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.yalantis.ucrop.UCrop
import java.io.File
import org.koin.androidx.compose.koinViewModel

/**
 * The view model defaults to the one Koin resolves, so callers normally pass no argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageUploadScreen(
    viewModel: UploadViewModel = koinViewModel()
) {
    // Stays null until a crop succeeds and controls both the preview and whether upload is
    // allowed. A cancelled crop leaves the previous value in place.
    var croppedImageUri by remember { mutableStateOf<Uri?>(null) }
    // Stays empty, which hides the size line, until the first successful crop fills it.
    var fileSizeInfo by remember { mutableStateOf("") }
    // Stored as the enum value itself. The segmented row gets its selected index from it on every
    // recomposition.
    var imageQuality by remember { mutableStateOf(ImageUploadQuality.HIGH_QUALITY) }
    // These switch values are only local. The view model sees them only when the matching "Uygula"
    // button is pressed, so it can hold a different value until then.
    var raw565SwapBytes by remember { mutableStateOf(true) }
    var jpegSwapBytes by remember { mutableStateOf(true) }

    // Recomposes the screen on every emission. The value drives the upload button's label and
    // enabled state and the result message at the bottom.
    val uploadState by viewModel.uploadState.collectAsState()

    val context = LocalContext.current

    // 1. Kırpma Sonucunu Alan Launcher
    val uCropLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            // getOutput reads the cropped image's Uri from the intent uCrop returns. The crop is
            // square and at most 1024 by 1024 pixels, set in the picker callback below.
            Activity.RESULT_OK -> {
                val resultUri = UCrop.getOutput(result.data!!)
                if (resultUri != null) {
                    croppedImageUri = resultUri
                    // Using the path works because the crop target was made with Uri.fromFile, so
                    // the output is a file Uri in the cache directory. Integer division rounds
                    // down, so 1500 bytes shows as 1 KB and anything under 1024 bytes shows as 0
                    // KB.
                    val file = File(resultUri.path!!)
                    val sizeKb = file.length() / 1024
                    fileSizeInfo = "Boyut: $sizeKb KB (Yüklemeye Hazır)"
                }
            }

            // A crop error only shows a short toast. Any other result code, such as the user
            // backing out, matches no branch and changes nothing.
            UCrop.RESULT_ERROR -> {
                val error = UCrop.getError(result.data!!)
                Toast.makeText(context, "Kırpma Hatası: ${error?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 2. Galeriyi Açan Launcher
    val imagePickerLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Kırpılan resim için geçici bir hedef dosya
            val destinationUri = Uri.fromFile(File(context.cacheDir, "cropped_image_${System.currentTimeMillis()}.jpg"))

            // uCrop Seçeneklerini Ayarla
            val options = UCrop.Options().apply {
                // Writes the cropped JPEG at maximum quality, so the crop step itself adds as
                // little loss as possible. Each pick writes a new timestamped file name, so
                // earlier crops are not overwritten.
                setCompressionQuality(100) // Kırpma işlemi kaliteyi bozmasın
                setToolbarColor(AndroidColor.parseColor("#1A1A1A")) // Koyu tema
                setStatusBarColor(AndroidColor.parseColor("#1A1A1A"))
                setActiveWidgetColor(AndroidColor.parseColor("#00BCD4")) // Turkuaz aksan (2.2.0 adı)
            }

            // uCrop İsteğini Başlat (1:1 Kare Kırpma)
            val uCropIntent = UCrop.of(uri, destinationUri)
                .withAspectRatio(1f, 1f) // 1:1 Kare Oran
                .withMaxResultSize(1024, 1024) // Çıktı boyutu üst sınırı
                .withOptions(options)
                .getIntent(context)

            // uCrop Ekranını Aç
            uCropLauncher.launch(uCropIntent)
        }
    }

    // 3. Ekran Arayüzü
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Resim Yükle") })
        },
        containerColor = Color(0xFF1A1A1A) // Koyu Arkaplan
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // --- Resim Önizleme Alanı ---
            Box(
                modifier = Modifier
                    .size(260.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF333333))
                    .border(
                        2.dp,
                        Color(0xFF555555),
                        RoundedCornerShape(16.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Coil loads the image asynchronously from the Uri. With Fit inside 240dp in a
                // 260dp box, the whole image stays visible with a small margin around it.
                if (croppedImageUri != null) {
                    Image(
                        painter = rememberAsyncImagePainter(croppedImageUri),
                        contentDescription = "Kırpılmış Resim",
                        modifier = Modifier
                            .size(240.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // Placeholder icon and text shown while no crop has succeeded yet.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.Image,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.Gray
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Resim Seçilmedi", color = Color.Gray)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // --- Dosya Boyutu Bilgisi ---
            if (fileSizeInfo.isNotEmpty()) {
                // Appears only once fileSizeInfo is non-empty, which means after the first
                // successful crop.
                Text(
                    text = fileSizeInfo,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Green
                )
            }

            Spacer(Modifier.height(16.dp))

            // --- Kalite Seçimi ---
            Text("Kalite", color = Color.White, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))

            // Labels, selectedIndex and onSelect all rely on the same entries order. Index 0 in
            // the row is always entries[0], so reordering the enum changes only the display order,
            // not the mapping.
            SegmentedButtonRow(
                options = ImageUploadQuality.entries.map { it.label },
                selectedIndex = ImageUploadQuality.entries.indexOf(imageQuality),
                onSelect = { index ->
                    imageQuality = ImageUploadQuality.entries[index]
                },
                accent = MaterialTheme.colorScheme.primary
            )

            Spacer(Modifier.height(12.dp))

            // --- Swap Seçenekleri ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Toggling updates only the local value. Nothing is sent until "Uygula" is
                // pressed.
                Switch(checked = raw565SwapBytes, onCheckedChange = { raw565SwapBytes = it })
                Text("RAW565 swap", modifier = Modifier.weight(1f), color = Color.White)
                // Sends the switch's current value. Pressing it without ever toggling sends the
                // initial true.
                OutlinedButton(onClick = { viewModel.setRaw565SwapBytes(raw565SwapBytes) }) {
                    Text("Uygula")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Works the same way as the RAW565 row, but for the JPEG flag and
                // setJpegSwapBytes.
                Switch(checked = jpegSwapBytes, onCheckedChange = { jpegSwapBytes = it })
                Text("JPEG swap", modifier = Modifier.weight(1f), color = Color.White)
                OutlinedButton(onClick = { viewModel.setJpegSwapBytes(jpegSwapBytes) }) {
                    Text("Uygula")
                }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // ImageOnly limits the system picker to images, so the crop launcher never
                // receives a video Uri.
                Button(
                    onClick = {
                        imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Resim Seç")
                }

                // For example, after a crop while idle this is true. Once uploadState becomes
                // Uploading it turns false, so a second tap cannot start another upload until the
                // state changes.
                val isUploadEnabled = croppedImageUri != null && uploadState !is UploadScreenState.Uploading
                Button(
                    onClick = {
                        croppedImageUri?.let { uri ->
                            viewModel.uploadImage(context, uri, imageQuality)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isUploadEnabled,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF388E3C), disabledContainerColor = Color(0xFF2D2D2D))
                ) {
                    // The label switches to "Yükleniyor..." only while the state is Uploading.
                    if (uploadState is UploadScreenState.Uploading) {
                        Text("Yükleniyor...")
                    } else {
                        Text("Yükle")
                    }
                }
            }

            // Binding the state to a val allows a smart cast, so Error's message can be read.
            // States other than Error and Success add nothing below the buttons.
            when (val currentState = uploadState) {
                is UploadScreenState.Error -> {
                    Spacer(Modifier.height(16.dp))
                    Text(currentState.message, color = Color.Red)
                }

                is UploadScreenState.Success -> {
                    Spacer(Modifier.height(16.dp))
                    Text("Resim Başarıyla Yüklendi!", color = Color.Green)
                }

                else -> {}
            }
        }
    }
}
