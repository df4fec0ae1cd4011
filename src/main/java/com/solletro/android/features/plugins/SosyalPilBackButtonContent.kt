/*
 * Renders a back-arrow icon button whose click runs SosyalPilBackAction: a supplied override
 * callback is called instead of navigation, and without one the NavController pops the back stack.
 */
package com.solletro.android.features.plugins

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class SosyalPilBackButtonContent(
    private val onOverrideBack: (() -> Unit)?,
    private val navController: NavController
) {
    @Composable
    fun invoke() {
        IconButton(
            onClick = SosyalPilBackAction(onOverrideBack, navController),
            content = {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
