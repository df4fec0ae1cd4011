/*
 * Lists the faces installed on the device from DeviceViewModel's uiState, asking the view model to
 * load them once per entry into composition. Each face becomes a ClockFaceRow whose callbacks
 * route by face id either to the view model, for activating and deleting, or to the caller's
 * navigation, for settings. The row decides from isActive and source which buttons it shows. Faces
 * appear in the order uiState holds them; nothing is sorted here.
 */
package com.solletro.android.presentation.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentRed
import com.solletro.android.ui.theme.AppBackground
import com.solletro.shared.data.model.InstalledClockFace
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * The faces the device holds, built-in ones first, then downloaded ones with their previews.
 * Each can be activated or opened in clock settings; downloaded ones can be deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClockFacesGalleryScreen(
    onNavigateBack: () -> Unit,
    onClockFaceSelected: (String) -> Unit,
    onNavigateToStudio: () -> Unit,
    onNavigateToMarket: () -> Unit,
    viewModel: DeviceViewModel = koinViewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    // Runs once each time the screen enters composition, so returning here reloads the list.
    LaunchedEffect(Unit) { viewModel.loadInstalledClockFaces() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("clock_faces_gallery")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, AppStrings.get("back")) }
                },
                actions = {
                    TextButton(onClick = onNavigateToStudio) { Text(AppStrings.get("custom_clock")) }
                    TextButton(onClick = onNavigateToMarket) { Text(AppStrings.get("clock_face_market")) }
                },
            )
        },
        containerColor = AppBackground,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The error stays above the list for as long as uiState carries it; this screen offers
            // no way to dismiss it.
            uiState.error?.let { Text(it, color = AppAccentRed, modifier = Modifier.padding(12.dp)) }
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys rows by face id so they follow their face when the list changes, for
                // example after a delete. Two faces with the same id would make LazyColumn throw
                // on the duplicate key.
                items(uiState.installedClockFaces, key = { it.id }) { face ->
                    ClockFaceRow(
                        face = face,
                        onActivate = { viewModel.activateClockFace(face.id) },
                        onSettings = { onClockFaceSelected(face.id) },
                        onDelete = { viewModel.deleteClockFace(face.id) },
                    )
                }
            }
        }
    }
}

/**
 * One card per face: a fixed preview box, the name with an active marker, and a column of action
 * buttons chosen from the face's state.
 */
@Composable
private fun ClockFaceRow(
    face: InstalledClockFace,
    onActivate: () -> Unit,
    onSettings: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 64dp dark square frames both the preview image and the fallback glyph, so rows
            // line up whether or not a preview exists.
            Box(modifier = Modifier.size(64.dp).background(Color(0xFF111319)), contentAlignment = Alignment.Center) {
                // With no preview url a watch glyph stands in; with one, ContentScale.Fit keeps
                // the whole image inside the square.
                if (face.previewUrl != null) {
                    AsyncImage(model = face.previewUrl, contentDescription = face.name, contentScale = ContentScale.Fit)
                } else {
                    Text("⌚")
                }
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(face.name, style = MaterialTheme.typography.titleSmall)
                if (face.isActive) Text(AppStrings.get("active"), color = AppAccentGreen, style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The active face shows the active label and no activate button, so only inactive
                // faces can be activated from here; settings is offered for every face.
                if (!face.isActive) TextButton(onClick = onActivate) { Text(AppStrings.get("activate_clock_face")) }
                TextButton(onClick = onSettings) { Text(AppStrings.get("clock_face_settings")) }
                // Delete appears only when source equals downloaded exactly; any other value,
                // including another letter case, gets no delete button.
                if (face.source == "downloaded") TextButton(onClick = onDelete) { Text(AppStrings.get("delete")) }
            }
        }
    }
}
