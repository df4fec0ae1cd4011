/*
 * Wraps the spec content in a full-width, medium-shaped surface colored by the app theme. It
 * passes the expanded flag and the text straight through to ClockFaceSpec.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.solletro.android.ui.theme.getAppSurface

/**
 * Full-width surface card holding the spec content.
 */
@Composable
fun ClockFaceSpecSurface(
    specExpanded: MutableState<Boolean>,
    specText: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = getAppSurface(),
    ) {
        // Passing the MutableState itself, not its value, lets every holder read and change the
        // same flag.
        ClockFaceSpec(
            specExpanded = specExpanded,
            specText = specText,
        )
    }
}
