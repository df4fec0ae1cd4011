package com.solletro.android.upload

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Yükleme bölümü kartı (GIF/Resim)
internal class UploadSectionCardContent(
    private val isFriendSendMode: Boolean,
    private val isUploadEnabled: Boolean,
    private val uploadSelectedFileToEsp: (Boolean) -> Unit,
    private val previewAccentColor: Color,
    private val selectedFileUri: MutableState<Uri?>,
    private val uploadState: State<UploadScreenState>,
    private val useOptimization: MutableState<Boolean>,
    private val uploadMode: MutableState<UploadMode>,
    private val gifPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val showStickerPickerDialog: MutableState<Boolean>,
    private val cameFromCatalog: MutableState<Boolean>,
    private val selectedCatalogItem: MutableState<GifCatalogItem?>,
    private val isCatalogFavorite: MutableState<Boolean>,
    private val context: Context,
    private val fileSizeInfo: MutableState<String>,
    private val showGifCatalogDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(uploadSectionCard: ColumnScope) {
        val strUpload = if (isFriendSendMode) "Arkadaşa Gönder" else "ESP32'ye yükle"
        // The subtitle reflects only whether a file is chosen, and whether the button is enabled
        // comes from isUploadEnabled.
        val strUploading = if (selectedFileUri.value != null) "Seçili medya mevcut önizleme ayarlarıyla gönderilir." else "Yüklemeden önce bir dosya seçmen gerekir."
        val uploadIcon = if (isFriendSendMode) Icons.Default.Send else Icons.Default.CloudUpload
        val uploadAccent = if (isFriendSendMode) com.solletro.android.ui.theme.appAccentPurple else Color(0xFF22B25E)
        val uploadBtnColor = if (isFriendSendMode) com.solletro.android.ui.theme.appAccent else com.solletro.android.ui.theme.appAccentGreen

        UploadActionButton(
            title = strUpload,
            subtitle = strUploading,
            icon = uploadIcon,
            accentColor = uploadAccent,
            buttonColor = uploadBtnColor,
            enabled = isUploadEnabled,
            uploadingMessage = (uploadState.value as? UploadScreenState.Uploading)?.message,
            onUpload = remember(uploadSelectedFileToEsp) {
                { uploadSelectedFileToEsp(useOptimization.value) }
            }
        )

        Spacer(modifier = Modifier.height(12.dp))

        val secondaryTitle = when (uploadMode.value) {
            UploadMode.GIF -> "GIF seç"
            UploadMode.STICKER -> "Sticker seç"
            UploadMode.IMAGE -> "Resim seç"
        }
        val secondarySubtitle = when (uploadMode.value) {
            UploadMode.GIF -> "Galeriden veya dosya seçiciden bir GIF aç."
            UploadMode.STICKER -> "Sticker tarayıcısını aç ve uygun dosyayı seç."
            UploadMode.IMAGE -> "Galeriden JPG, PNG veya benzeri bir resim seç."
        }
        UploadSecondaryActionButton(
            title = secondaryTitle,
            icon = Icons.Default.FolderOpen,
            accentColor = previewAccentColor,
            subtitle = secondarySubtitle,
            enabled = uploadState.value !is UploadScreenState.Uploading,
            onClick = {
                when (uploadMode.value) {
                    // The picker is limited to the GIF MIME type, while IMAGE mode below accepts
                    // any image type.
                    UploadMode.GIF -> gifPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.SingleMimeType("image/gif"))
                    )
                    // Stickers come from an in-app dialog rather than the system photo picker.
                    UploadMode.STICKER -> showStickerPickerDialog.value = true
                    UploadMode.IMAGE -> imagePickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            }
        )

        // Catalog actions appear only while a catalog-sourced file is still selected, and clearing
        // the URI hides this whole block.
        if (cameFromCatalog.value && selectedFileUri.value != null) {
            val catalogItem = selectedCatalogItem.value
            // Without a catalog item there is nothing to favourite, but the return button below
            // still shows.
            if (catalogItem != null) {
                Spacer(modifier = Modifier.height(12.dp))

                UploadSecondaryActionButton(
                    title = if (isCatalogFavorite.value) "Favorilerden çıkar" else "Favorilere ekle",
                    icon = if (isCatalogFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    accentColor = Color(0xFFE8281E),
                    subtitle = if (isCatalogFavorite.value) "Bu GIF favori listende — çıkarmak için dokun." else "Bu GIF'i markette Favoriler sekmesine kaydet.",
                    onClick = {
                        val nowFav = GifMarketPrefs.toggleFavorite(context, catalogItem)
                        isCatalogFavorite.value = nowFav
                        Toast.makeText(
                            context,
                            if (isCatalogFavorite.value) "Favorilere eklendi ❤" else "Favorilerden çıkarıldı",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            UploadSecondaryActionButton(
                title = "GIF markete dön",
                icon = Icons.Default.ArrowBack,
                accentColor = com.solletro.android.ui.theme.appAccentPurple,
                subtitle = "Katalogtan başka bir animasyon seç.",
                onClick = remember {
                    {
                        // Clearing the selection and catalog flags before opening the catalog
                        // makes the condition above false, so these buttons disappear while the
                        // dialog is open.
                        selectedFileUri.value = null
                        fileSizeInfo.value = ""
                        cameFromCatalog.value = false
                        selectedCatalogItem.value = null
                        showGifCatalogDialog.value = true
                    }
                }
            )
        }
    }
}
