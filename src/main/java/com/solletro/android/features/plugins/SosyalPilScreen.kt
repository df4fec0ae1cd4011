/*
 * Shows a form for a 0 to 100 level, a note and a decay switch, and sends those values through
 * SosyalPilViewModel. Data moves one way: the view model's state is collected here, each control
 * passes its edits to a view-model setter, and the screen redraws from the new state. The Apply
 * button calls send(), and the isSending, error and sendSuccess flags control the button and the
 * lines below it. Back navigation, both the toolbar arrow and the system back press, goes to
 * onOverrideBack when one is supplied. SosyalPilCard puts each control in a titled card.
 */
package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.koinViewModel

/**
 * The viewModel defaults to a Koin-provided instance, so a caller can pass its own instead.
 */
@Composable
fun SosyalPilScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: SosyalPilViewModel = koinViewModel()
) {
    // Every read of state below uses this snapshot, and the screen recomposes each time the view
    // model's state emits.
    val state by viewModel.state.collectAsState()

    // BackHandler is registered only when an override is given, so without one the system back
    // press is not intercepted here.
    if (onOverrideBack != null) {
        BackHandler(onBack = onOverrideBack)
    }

    // Thresholds are checked from high to low. A level of 65 or more takes the first colour, 35 to
    // 64 the second, and anything lower the third. For example, 50 fails the first check and
    // passes the second.
    val levelColor = when {
        state.level >= 65 -> Color(0xFF22B25E)
        state.level >= 35 -> Color(0xFFF5A623)
        else -> Color(0xFFDC4141)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Sosyal Pil", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = {
                        if (onOverrideBack != null) onOverrideBack() else navController.popBackStack()
                    }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = appBackground
                )
            )
        },
        containerColor = appBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The order of the branches matters. Loading is checked first, so install flags are
            // not reported while they are still being read, and isActive is only consulted once
            // the plugin is installed. When it is not installed, the line uses the same colour as
            // the error text.
            Text(
                text = when {
                    state.isLoading -> "Cihaz durumu okunuyor..."
                    !state.isInstalled -> "Plugin kurulu de\u011fil \u2014 Pluginler ekran\u0131ndan kurun."
                    state.isActive -> "Plugin kurulu ve aktif."
                    else -> "Plugin kurulu (aktif de\u011fil)."
                },
                color = if (state.isInstalled) appSecondaryText else Color(0xFFDC4141),
                style = MaterialTheme.typography.labelMedium
            )

            // Current battery level, coloured by threshold
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface)
            ) {
                // The percent sign is placed before the number, so a level of 42 shows as "%42".
                Text(
                    "%${state.level}",
                    modifier = Modifier.padding(16.dp),
                    color = levelColor,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold
                )
            }

            SosyalPilCard("Pil Seviyesi") {
                // Each drag step calls setLevel. toInt() truncates, so a slider position of 42.9
                // stores 42. The value range keeps every stored level within 0 to 100.
                Slider(
                    value = state.level.toFloat(),
                    onValueChange = { viewModel.setLevel(it.toInt()) },
                    valueRange = 0f..100f
                )
            }

            SosyalPilCard("Durum Notu") {
                // The field is fully controlled: typed text appears only after setNote changes
                // state.note and the screen recomposes.
                OutlinedTextField(
                    value = state.note,
                    onValueChange = { viewModel.setNote(it) },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            SosyalPilCard("Otomatik Azalma") {
                Switch(
                    checked = state.decayEnabled,
                    onCheckedChange = { viewModel.setDecayEnabled(it) }
                )
            }

            // The button is disabled while a send is in progress, so repeated taps cannot trigger
            // another send(). The spinner takes the place of the label until isSending clears.
            Button(
                onClick = { viewModel.send() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !state.isSending
            ) {
                if (state.isSending) {
                    CircularProgressIndicator()
                } else {
                    Text("Uygula")
                }
            }

            // The error and success lines read separate flags, so both are shown if the state sets
            // both.
            state.error?.let {
                Text(it, color = Color(0xFFDC4141), style = MaterialTheme.typography.labelMedium)
            }

            if (state.sendSuccess) {
                Text(
                    "Uyguland\u0131 \u2713",
                    color = Color(0xFF22B25E),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

@Composable
private fun SosyalPilCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                title.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = appSecondaryText,
                fontWeight = FontWeight.SemiBold
            )
            // The content runs in this Column's scope, so its children stack under the title with
            // 8 dp spacing.
            content()
        }
    }
}
