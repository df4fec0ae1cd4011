/*
 * Renders one DropdownMenuItem per ALARM_ANIMATIONS entry. Each row gets its index and the shared
 * animationId state for its text and leading icon. Its click action gets the index plus both the
 * animationId and showAnimDropdown holders, so all rows act on the same selection and dropdown
 * visibility.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AlarmDialogAnimationMenu(
    private val animationId: MutableIntState,
    private val showAnimDropdown: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each menu row's onClick handler is remembered per item index.
        ALARM_ANIMATIONS.forEachIndexed { i, name ->
            val onItemClick = remember(i) {
                selectAnimationAction(i, animationId, showAnimDropdown)
            }
            DropdownMenuItem(
                text = { AnimationItemText(name, i, animationId) },
                onClick = onItemClick,
                leadingIcon = { SelectedCheckIcon(i, animationId) },
            )
        }
    }
}
