package com.solletro.android.upload

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.solletro.android.stickers.StickerItem
import com.solletro.android.stickers.StickerViewModel
import java.io.File

// Sticker seçici kartlarının parçaları: görünür olan sticker için küçük resim istenir, kartta o gösterilir.

internal fun stickerEffect(sticker: StickerItem, viewModel: StickerViewModel, context: Context) {
    viewModel.requestThumbnailForVisibleSticker(context, sticker)
}

@Composable
internal fun ColumnScope.stickerCardContent(context: Context, sticker: StickerItem, staticImageLoader: ImageLoader) {
    val model: Any = sticker.thumbnailPath?.let { File(it) } ?: sticker.uri
    Image(
        painter = rememberAsyncImagePainter(ImageRequest.Builder(context).data(model).build(), imageLoader = staticImageLoader),
        contentDescription = sticker.name,
        modifier = Modifier.fillMaxSize().padding(8.dp),
        contentScale = ContentScale.Fit,
    )
}
