/*
 * Shows a back-arrow icon button that pops the navigation back stack when tapped, and draws
 * nothing at all when no NavController is supplied.
 */
package com.solletro.android.features

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun MenuSettingsBackButton(navController: NavController?) {
    if (navController != null) {
        IconButton(onClick = { navController.popBackStack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri")
        }
    }
}
