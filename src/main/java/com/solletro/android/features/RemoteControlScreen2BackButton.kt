/*
 * Draws an arrow-back icon button whose click runs RemoteControlScreen2BackAction on the same
 * NavController. A new action object is built every time this composable runs.
 */
package com.solletro.android.features

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class RemoteControlScreen2BackButton(val navController: NavController) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = RemoteControlScreen2BackAction(navController)) {
            // The icon has no content description, so the button carries no spoken label of its
            // own.
            Icon(Icons.Default.ArrowBack, contentDescription = null)
        }
    }
}
