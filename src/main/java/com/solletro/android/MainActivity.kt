/*
 * Hosts the Compose UI in a single activity and routes incoming app links into it. MainActivity
 * stores the data of the launching or re-delivered intent in pendingDeepLinkUri, a Compose state.
 * handleDeepLink reads that state, clears it and navigates once the back stack has an entry. The
 * activity starts friend sync on resume when a token is stored and stops it on pause. SplashScreen
 * shows a pulsing wordmark and a spinner while the device view model's auto-connect picks either
 * the control or the discovery screen.
 */
package com.solletro.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solletro.android.auth.AppleAuth
import com.solletro.android.auth.GoogleAuthManager
import com.solletro.android.friends.FriendRealtimeSyncManager
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.ui.theme.PucksWordmark
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.domain.repository.TokenRepository
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.compose.KoinAndroidContext

/**
 * The launcher activity: the app theme around the nav graph, and the app link it was opened (or
 * re-opened) with, which the graph opens once it has a destination.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each dependency is resolved on first access and then reused; SYNCHRONIZED lets only one
     * thread build it.
     */
    private val tokenRepository: TokenRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainActivityTokenRepositoryLazy(this, null, null))
    private val friendSync: FriendRealtimeSyncManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainActivityFriendSyncLazy(this, null, null))
    private val googleAuth: GoogleAuthManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainActivityGoogleAuthLazy(this, null, null))

    /**
     * Held as Compose state so readers recompose when a new link arrives; null means nothing is
     * pending, and handleDeepLink sets it back to null after consuming it.
     */
    val pendingDeepLinkUri = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain launcher start carries no data, so the state stays null.
        pendingDeepLinkUri.value = intent?.data
        // Renews an earlier Google sign-in's backend session quietly.
        lifecycleScope.launch { googleAuth.ensureSession(this@MainActivity) }
        val content = MainActivityOnCreateContent(this)
        // The Koin context is outermost and the theme inside it, so everything in content is
        // composed within both.
        setContent { KoinAndroidContext { PucksTheme { content() } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent return it instead of the one the
        // activity was created with.
        setIntent(intent)
        // Overwrites any link still pending, so only the newest one is opened.
        pendingDeepLinkUri.value = intent.data
    }

    // Friends' messages are applied to the paired device while the app is in front.
    override fun onResume() {
        super.onResume()
        // Without a stored token sync is not started, while onPause calls stop in either case.
        if (tokenRepository.getToken() != null) friendSync.start()
    }

    override fun onPause() {
        // Stopped before super.onPause, mirroring the start that follows super.onResume.
        friendSync.stop()
        super.onPause()
    }
}

/**
 * Opens the screen a pending app link names, once the graph has a destination, and clears it:
 * pucks://updates, pucks://tamagochi and pucks://friend-invite?code=…; the sign-in redirect (a
 * link with a token) completes the sign-in and goes on to the splash.
 */
internal suspend fun handleDeepLink(
    pendingDeepLinkUri: MutableState<Uri?>,
    activity: MainActivity,
    navController: NavHostController,
    currentBackStackEntry: State<NavBackStackEntry?>,
) {
    val uri = pendingDeepLinkUri.value ?: return
    // Returns without clearing, so the link stays pending and a later call, made once the graph
    // has its first destination, still handles it.
    if (currentBackStackEntry.value == null) return
    // Cleared before navigating, so each link is acted on at most once, including one that matches
    // no branch.
    pendingDeepLinkUri.value = null
    when (uri.host) {
        "updates" -> navController.navigate(Screen.SoftwareUpdate.route)
        "tamagochi" -> navController.navigate(Screen.Tamagochi.route)
        "friend-invite" -> navController.navigate("friend_invite_accept?code=${Uri.encode(uri.getQueryParameter("code").orEmpty())}")
        else -> if (uri.getQueryParameter("token") != null && AppleAuth.completeFromDeepLink(uri, activity.get(), activity.get())) {
            navController.navigate(Screen.Splash.route) {
                // Removes Login and everything above it from the back stack, so pressing back from
                // the splash cannot return to sign-in.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        }
    }
}

/**
 * The screen never navigates by itself; it hands both callbacks to autoConnect, which decides
 * which one to call.
 */
@Composable
fun SplashScreen(
    onNavigateToControl: () -> Unit,
    onNavigateToDiscovery: () -> Unit,
    deviceViewModel: DeviceViewModel
) {
    // Auto-connect once on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect is not restarted by recomposition, so callbacks passed in
        // later compositions are ignored; it runs again only if the screen leaves and re-enters
        // composition.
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
            // Reverse mode swings the scale from 0.94 to 1.06 in 900 ms and back in another 900
            // ms, a full pulse every 1.8 s.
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
                    // Scaling in the graphics layer changes only drawing, not measured size, so
                    // the pulse does not shift the text and spinner below.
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
