/*
 * Declares a composable screen that lays out a Material 3 Scaffold.
 */
package com.solletro.android.device

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

@Composable
fun ManualSetupScreen() {
    Scaffold(
        content = { padding ->

        },
        
    )
}
