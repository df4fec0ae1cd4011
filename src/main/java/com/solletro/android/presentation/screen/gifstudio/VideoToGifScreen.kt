/*
 * Shows VideoToGifViewModel's uiState and sends every user action back to it: loadVideo after the
 * picker, setTrim from the slider, then resetCrop, convert, upload and save through the imported
 * action helpers. The trim, crop and convert section appears only once state.videoUri is set. The
 * result actions appear only once state.resultFile exists. Picking and converting are disabled
 * while a conversion or upload is running, so the state cannot change under a running job.
 */
package com.solletro.android.presentation.screen.gifstudio

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solletro.android.features.videotogif.ButtonContentLambda
import com.solletro.android.features.videotogif.ClearErrorAction
import com.solletro.android.features.videotogif.ClearMessageAction
import com.solletro.android.features.videotogif.ConvertButtonContent
import com.solletro.android.features.videotogif.ConvertClickAction
import com.solletro.android.features.videotogif.SaveToGalleryLambda
import com.solletro.android.features.videotogif.UploadResultLambda
import com.solletro.android.features.videotogif.VideoToGifScreenColumnContent
import com.solletro.android.features.videotogif.VideoToGifViewModel
import com.solletro.android.features.videotogif.formatSize
import com.solletro.android.friends.navArg
import org.koin.androidx.compose.koinViewModel

/**
 * Video to GIF: pick a video, choose the range (up to 10 s) and smoothness, convert to a 240×240
 * GIF, then upload it to the device, send it to a friend, save it or open it in the editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoToGifScreen(
    onNavigateBack: () -> Unit,
    onNavigateToEditor: (Uri) -> Unit,
    friendUserId: String = navArg("friendUserId"),
    viewModel: VideoToGifViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    // The State object itself goes to the helper lambdas below, so they read its current value;
    // state is only this composition's snapshot.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    // loadVideo gets the context so it can read the content uri. A cancelled pick gives null and
    // is ignored.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.loadVideo(context, uri)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Videodan GIF") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Choosing another video is blocked during conversion or upload, so the source cannot
            // change mid-job.
            OutlinedButton(
                onClick = { pickVideo.launch("video/*") },
                enabled = !state.isConverting && !state.isUploading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Video Seç") }
            // The spinner is added alongside the other content and does not replace it.
            if (state.isLoadingVideo) CircularProgressIndicator()
            // The error and the message each come with their own acknowledgement button, which
            // clears only that text through the view model. Both can be on screen at once.
            state.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = ClearErrorAction(viewModel)) { Text("Tamam") }
            }
            state.message?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = ClearMessageAction(viewModel)) { Text("Tamam") }
            }
            // Everything that describes or edits the video depends on a loaded uri.
            if (state.videoUri != null) {
                // Dividing by 1000.0 gives seconds as a Double, so 4500 ms shows as 4.5. A null
                // name shows as empty.
                Text("${state.videoName ?: ""} · ${state.frameWidth}×${state.frameHeight} · ${state.durationMs / 1000.0} sn")
                state.previewBitmap?.let {
                    Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp))
                }
                Text("Aralık: ${state.trimStartMs / 1000.0} – ${state.trimEndMs / 1000.0} sn")
                // The slider works in milliseconds over 0..durationMs. Both ends go to setTrim on
                // every drag, truncated to Long (for example 1234.7f becomes 1234). The thumbs
                // then show whatever trim the state holds afterwards.
                RangeSlider(
                    value = state.trimStartMs.toFloat()..state.trimEndMs.toFloat(),
                    onValueChange = { viewModel.setTrim(it.start.toLong(), it.endInclusive.toLong()) },
                    valueRange = 0f..state.durationMs.toFloat(),
                )
                // invoke(this) runs the helper's ColumnScope content inside the Card's own column.
                Card(modifier = Modifier.fillMaxWidth()) { VideoToGifScreenColumnContent(uiState, viewModel).invoke(this) }
                TextButton(onClick = { viewModel.resetCrop() }) { Text("Kadrajı Sıfırla") }
                // The convert action gets the context as well, and ConvertButtonContent reads
                // uiState for its label.
                Button(
                    onClick = ConvertClickAction(viewModel, context),
                    enabled = !state.isConverting && !state.isUploading,
                    modifier = Modifier.fillMaxWidth(),
                ) { ConvertButtonContent(uiState).invoke(this) }
            }
            // Copying into a local val lets the null check smart-cast it to File. The same File is
            // then used by Uri.fromFile below.
            val result = state.resultFile
            if (result != null) {
                // The size shown is resultSizeBytes passed through formatSize.
                Text("GIF hazır: ${formatSize(state.resultSizeBytes)}")
                // Upload is blocked only while an upload runs. friendUserId is passed unchanged,
                // even when blank, to both the action and its label.
                Button(
                    onClick = UploadResultLambda(viewModel, friendUserId),
                    enabled = !state.isUploading,
                    modifier = Modifier.fillMaxWidth(),
                ) { ButtonContentLambda(friendUserId, uiState).invoke(this) }
                OutlinedButton(onClick = SaveToGalleryLambda(viewModel, context), modifier = Modifier.fillMaxWidth()) {
                    Text("Galeriye Kaydet")
                }
                // Uri.fromFile gives the editor a file uri that points at the converted GIF.
                OutlinedButton(onClick = { onNavigateToEditor(Uri.fromFile(result)) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Stüdyoda Aç")
                }
            }
        }
    }
}
