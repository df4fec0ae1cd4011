/*
 * Draws one animation name in the dropdown list, styled by whether its position matches the shared
 * selected index.
 */
package com.solletro.android.alarm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText

/**
 * Dropdown item label; the selected animation is highlighted and bold.
 */
@Composable
internal fun AnimationItemText(
    name: String,
    index: Int,
    animationId: MutableIntState
) {
    // Both checks compare the same values, so index 2 with animationId 2 gives bold accent text.
    Text(
        name,
        color = if (index == animationId.intValue) appAccent else appPrimaryText,
        fontWeight = if (index == animationId.intValue) FontWeight.Bold else FontWeight.Normal
    )
}
