/*
 * Collects a face id and face JSON, typed in or filled from a picked file, and hands them with the
 * device repository to the submit control. All screen state sits in remembered MutableState
 * holders that are passed by reference to the helper composables and to loadPickedCode, so those
 * helpers read and write the same values this screen renders. A picked file is processed in a
 * coroutine of the composition's scope, started from the picker callback. The spec panel text is a
 * top-level string built once, with the element type list taken from the enum.
 */
package com.solletro.android.presentation.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solletro.android.features.customclock.ClockFaceSpecSurface
import com.solletro.android.features.customclock.FaceIdField
import com.solletro.android.features.customclock.JsonSpecField
import com.solletro.android.features.customclock.StatusText
import com.solletro.android.features.customclock.SubmitButton
import com.solletro.android.features.customclock.loadPickedCode
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.AppBackground
import com.solletro.shared.data.model.CustomClockElementType
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * A clock face given as JSON code, typed or picked from a file, installed on the device under
 * the given id and made the active face.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClockFaceCodeLoaderScreen(
    onNavigateBack: () -> Unit,
    repo: DeviceRepository = koinInject(),
) {
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves composition. That
    // covers the picker callback here and whatever SubmitButton launches with it.
    val scope = rememberCoroutineScope()
    // These holders survive recomposition only; remember does not restore them if the activity is
    // recreated.
    val faceId = remember { mutableStateOf("") }
    val jsonText = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val specExpanded = remember { mutableStateOf(false) }
    // GetContent yields null when the user backs out of the picker, so only a real uri starts
    // loadPickedCode, which is given the holders it may fill.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadPickedCode(context, uri, isError, status, jsonText, faceId) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("clock_face_code_loader")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, AppStrings.get("back")) }
                },
            )
        },
        containerColor = AppBackground,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FaceIdField(faceId)
            OutlinedButton(onClick = { picker.launch("application/json") }, modifier = Modifier.fillMaxWidth()) {
                Text(AppStrings.get("pick_json_file"))
            }
            JsonSpecField(jsonText)
            // SubmitButton gets the loading flag, the scope, every input and status holder and the
            // repository; this composable itself never writes status or loading.
            SubmitButton(loading, scope, faceId, isError, status, jsonText, repo)
            // The status line appears only for non-blank text, so setting status to an empty
            // string hides it.
            if (status.value.isNotBlank()) StatusText(status.value, isError)
            // The spec string is interpolated once, when the file's top-level properties
            // initialise; adding a CustomClockElementType entry changes the listed types without
            // touching this screen.
            ClockFaceSpecSurface(specExpanded, CLOCK_FACE_SPEC)
        }
    }
}

// What a face's JSON holds: the keys the market installs and the custom clock elements.
private val CLOCK_FACE_SPEC = """
{
  "name": "Yüz adı",
  "version": "1.0",
  "author": "",
  "bgColor": "#000000",
  "elements": [
    { "type": "TIME", "format": "HH:MM", "x": 120, "y": 120,
      "size": 2, "font": 2, "color": "#FFFFFF", "align": "CENTER" }
  ],
  "settings": {}
}

type: ${CustomClockElementType.entries.joinToString(", ")}
x, y: 0–240 (240x240 ekran); size: 1–15; font: 1, 2, 4, 6, 7, 8
TIME format: HH:MM, HH:MM:SS, HH, MM, SS, ANALOG
align: LEFT, CENTER, RIGHT; şekillerde format: HOLLOW / DASHED
""".trim()
