/*
 * Shows an accent-coloured check mark beside a dropdown entry only when that entry's index equals
 * the selected index held in animationId.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.appAccent

/**
 * Check mark shown next to the currently selected animation.
 */
@Composable
internal fun SelectedCheckIcon(
    index: Int,
    animationId: MutableIntState
) {
    // When the indices differ nothing is emitted, so no space is reserved for the icon; the null
    // contentDescription leaves the mark without a spoken label.
    if (index == animationId.intValue) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = appAccent
        )
    }
}
