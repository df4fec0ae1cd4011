/*
 * Renders the inside of a button row, reading the shared upload state on each recomposition so
 * that the content switches between a busy spinner and an idle icon with label. A non-blank friend
 * user id selects the send icon and wording, while a blank id selects the upload ones.
 */
package com.solletro.android.features.videotogif

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the upload/send button: a progress indicator while uploading, otherwise an icon and label.
internal class ButtonContentLambda(private val friendUserId: String, private val uiState: State<VideoToGifState>) {
  @Composable
  operator fun invoke(
    rowScope: RowScope,
  ) {
    // Reading uiState.value here subscribes this composable to the state, so flipping isUploading
    // recomposes it and swaps the branch.
    if (uiState.value.isUploading) {
      CircularProgressIndicator(modifier = Modifier.size(size = 18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
      Spacer(modifier = Modifier.width(width = 8.dp))
      // A whitespace-only id counts as blank, so it gets the upload label, the same choice the
      // icon and idle label make below.
      Text(text = if (friendUserId.isNotBlank()) "Gönderiliyor..." else "Yükleniyor...")
    } else {
      Icon(imageVector = if (friendUserId.isNotBlank()) Icons.Default.Send else Icons.Default.Upload, contentDescription = null)
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(text = if (friendUserId.isNotBlank()) "Arkadaşına Gönder" else "ESP32'ye Yükle")
    }
  }
}
