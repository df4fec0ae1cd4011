/*
 * Shows a full-height panel with a header row (title, copy button, close button), a divider and a
 * scrollable monospace body holding specText. The copy button hands the text to copyToClipboard
 * and then sets the caller-owned downloaded flag to true, which SpecCopyIcon reads to swap its
 * icon to a check mark. Nothing in this file sets the flag back to false, so the check stays until
 * the caller resets it.
 */
package com.solletro.android.features.screenmarket

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText

@Composable internal fun ColumnScope.SpecViewerColumnContent(onDismiss: () -> Unit, context: Context, specText: String, downloaded: MutableState<Boolean>) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight makes the title take all leftover width, which pushes both icon buttons
            // against the end edge.
            Text(
                "Plugin Spec v1.0.5",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = appPrimaryText,
                modifier = Modifier.weight(1f)
            )
            // The copy call runs first and the flag is set only after it returns, so an exception
            // thrown from copyToClipboard would leave the icon unchanged.
            IconButton(
                onClick = { copyToClipboard(context, specText); downloaded.value = true },
                content = { SpecCopyIcon(downloaded) }
            )
            IconButton(
                onClick = onDismiss,
                content = { DismissIcon() }
            )
        }
        HorizontalDivider(color = appDivider)

        // Spec content — fills remaining height, scrolls vertically
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The Box's weight gives this text only the height left after the header and divider,
            // so long specs scroll instead of pushing the header off screen. Because padding comes
            // after verticalScroll, the 16dp inset scrolls with the text.
            Text(
                text = specText,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 18.sp
                ),
                color = appPrimaryText,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            )
        }
    }
}

@Composable
private fun SpecCopyIcon(downloaded: MutableState<Boolean>) {
    // Reading downloaded.value here subscribes this composable to the state, so the icon redraws
    // as soon as the flag changes. The content description stays the same in both states.
    Icon(
        if (downloaded.value) Icons.Default.Check else Icons.Default.OpenInBrowser,
        contentDescription = "Copy spec",
        tint = appPrimaryText
    )
}

@Composable
private fun DismissIcon() {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = appPrimaryText)
}
