package com.solletro.android

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksWordmark
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Shows a pulsing wordmark and spinner while autoConnect runs. Which screen comes next is decided
 * only by the callback autoConnect invokes.
 */
@Composable
fun SplashScreen(
    onNavigateToControl: () -> Unit,
    onNavigateToDiscovery: () -> Unit,
    deviceViewModel: DeviceViewModel
) {
    // Auto-connect once on first composition
    LaunchedEffect(Unit) {
        // The Unit key never changes, so recomposition does not restart this call. If the splash
        // leaves composition before it finishes, the coroutine is cancelled.
        deviceViewModel.autoConnect(
            onSuccess = onNavigateToControl,
            onFailure = onNavigateToDiscovery
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            val pulse = rememberInfiniteTransition(label = "splashPulse")
            // The scale runs from 0.94 to 1.06 over 900 ms and then back, giving a full pulse of
            // 1800 ms.
            val scale by pulse.animateFloat(
                initialValue = 0.94f,
                targetValue = 1.06f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "splashScale"
            )

            PucksWordmark(
                fontSize = MaterialTheme.typography.displayMedium.fontSize,
                modifier = Modifier.graphicsLayer {
                    // Scaling in graphicsLayer happens at draw time, so the wordmark's layout size
                    // stays fixed and the text below never shifts during the pulse.
                    scaleX = scale
                    scaleY = scale
                }
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text       = AppStrings.get("connecting_to_device"),
                color      = appSecondaryText,
                style      = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator(color = appAccent)
        }
    }
}
