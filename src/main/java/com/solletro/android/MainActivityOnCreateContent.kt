/*
 * Builds the activity's Compose root. It picks a start route from sign-in state, routes pending
 * deep links and hosts the app navigation graph with fade transitions in both directions. The
 * start route comes from the injected GoogleAuthManager and AppPreferences. Links held in the
 * activity's pendingDeepLinkUri state go to handleDeepLink whenever that value or the top back
 * stack entry changes.
 */
package com.solletro.android

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.solletro.android.auth.GoogleAuthManager
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        val navController = rememberNavController()
        // Created once here and passed into the whole graph, so every destination built by
        // appNavGraph receives this same DeviceViewModel.
        val deviceViewModel = koinViewModel<DeviceViewModel>()

        // Show login when Google sign-in is configured and the user has neither signed in nor skipped it
        val startDest = initialStartDestination()

        // Handle pending deep links
        val pendingDeepLinkUri = activity.pendingDeepLinkUri
        // Read as state so the effect below also restarts when navigation changes the top entry,
        // not only when a new link arrives.
        val currentBackStackEntry = navController.currentBackStackEntryAsState()

        LaunchedEffect(pendingDeepLinkUri.value, currentBackStackEntry.value) {
            handleDeepLink(pendingDeepLinkUri, activity, navController, currentBackStackEntry)
        }

        NavHost(
            navController = navController,
            startDestination = startDest,
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() },
        ) {
            appNavGraph(navController, deviceViewModel)
        }
    }

    @Composable
    private fun initialStartDestination(): String {
        val googleAuth = koinInject<GoogleAuthManager>()
        val appPrefs = koinInject<AppPreferences>()
        // For example, configured with nobody signed in and login not skipped gives Login, while a
        // skipped login gives Splash.
        return if (googleAuth.isConfigured() && !appPrefs.isAnySignedIn() && !appPrefs.isLoginSkipped()) {
            Screen.Login.route
        } else {
            Screen.Splash.route
        }
    }
}
