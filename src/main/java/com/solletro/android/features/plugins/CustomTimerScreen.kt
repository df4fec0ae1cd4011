package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appDivider
import org.koin.androidx.compose.koinViewModel

/** Ring of the timer display: the track, and the arc of [progress] (0..1) from the top. */
@Composable
internal fun TimerRing(progress: Float, isActive: Boolean, modifier: Modifier = Modifier) {
    val track = appDivider
    val arc = if (isActive) appAccent else appAccent.copy(alpha = 0.4f)
    Canvas(modifier = modifier.padding(8.dp)) {
        val stroke = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round)
        drawArc(track, 0f, 360f, useCenter = false, style = stroke)
        drawArc(arc, -90f, 360f * progress, useCenter = false, style = stroke)
    }
}

/**
 * Custom timer: pick minutes and a label, start it on the device (which rings at the end) or stop
 * it; the home-screen style is kept with the timer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomTimerScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: CustomTimerViewModel = koinViewModel()
) {
    val state = viewModel.state.collectAsState()
    if (onOverrideBack != null) BackHandler(onBack = onOverrideBack)
    val s = state.value
    val remaining = if (s.running) (s.endEpoch - s.nowEpoch).coerceAtLeast(0L) else 0L

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Zamanlayıcı", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { if (onOverrideBack != null) onOverrideBack() else navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Geri")
                    }
                }
            )
        },
        containerColor = appBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { with(CustomTimerItemContent(remaining, state)) { Content() } }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = CustomTimerDecrementAction(viewModel, state), enabled = !s.running) { Text("−1 dk") }
                    Text("${s.minutes} dk", fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = CustomTimerIncrementAction(viewModel, state), enabled = !s.running) { Text("+1 dk") }
                }
            }
            item {
                OutlinedTextField(
                    value = s.label,
                    onValueChange = viewModel::setLabel,
                    label = { Text("Etiket") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("Sayaç", "Halka", "Sade").forEachIndexed { style, name ->
                        FilterChip(selected = s.homeStyle == style, onClick = { viewModel.setHomeStyle(style) }, label = { Text(name) })
                    }
                }
            }
            item {
                Button(
                    onClick = { if (s.running) viewModel.stop() else viewModel.start() },
                    enabled = !s.busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (s.running) "Durdur" else "Başlat") }
            }
            s.error?.let { item { Text(it, color = appAccentRed) } }
        }
    }
}
