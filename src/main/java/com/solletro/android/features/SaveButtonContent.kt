/*
 * Fills a save button's row: while a save is in progress it shows a small white spinner, otherwise
 * a cloud icon, a 6 dp gap and the label. Because the state's value is read during composition,
 * the content switches by itself whenever the save flag changes.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonContent(
    routineSaveInProgressState: MutableState<Boolean>,
) {
    if (routineSaveInProgressState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The icon has no content description, since the text label next to it already names the
        // action.
        Icon(Icons.Default.CloudDone, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Kaydet")
    }
}
