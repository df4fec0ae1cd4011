/*
 * Supplies the submit button's content, swapping the label for a small spinner while the shared
 * loading state is true.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppOnAccent

@Composable
internal fun RowScope.LoadingButtonLabel(loading: MutableState<Boolean>) {
    if (loading.value) {
        // At 20 dp with a 2 dp stroke, the spinner fits inside the 50 dp-high submit button and is
        // drawn in the on-accent theme color.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = AppOnAccent,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Yükle ve Etkinleştir")
    }
}
