/*
 * Renders the body of the GIF optimization summary card from values passed in by the caller. It
 * shows a title row with a close button, the current stage text, the original and final sizes, the
 * size gain, and the output dimensions. When stage reports exist, it adds a four-column table with
 * one row per report. The only interaction is the close button, which calls clearGifOpt on the
 * view model. Nothing is computed beyond formatting, and the ratio arrives precomputed.
 */
package com.solletro.android.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

@Composable
fun UploadScreenCardContent(
    stageTxt: String,
    info: UploadViewModel.GifOptInfo,
    ratio: Double,
    viewModel: UploadViewModel
) {
    // The 14dp padding is set here once, so every line below shares the same inset.
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "GIF Optimizasyon Özeti",
                style = MaterialTheme.typography.titleSmall,
                color = appPrimaryText,
                fontWeight = FontWeight.Bold
            )

            // Hides the optimization summary panel
            TextButton(onClick = { viewModel.clearGifOpt() }) {
                Text("Kapat")
            }
        }

        Spacer(Modifier.height(4.dp))

        Text(
            text = stageTxt,
            color = appAccentGreen,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(6.dp))

        // Byte counts are divided by 1024.0 and rounded to whole KB, so 2048000 bytes prints as
        // 2000. String.format uses the default locale, which can change the digit and separator
        // style.
        Text(
            text = "Orijinal: ${"%.0f".format(info.originalBytes / 1024.0)} KB   →   Yeni: ${"%.0f".format(info.finalBytes / 1024.0)} KB",
            color = appSecondaryText,
            style = MaterialTheme.typography.bodySmall
        )

        // The ratio is only rounded and shown after a leading percent sign, so 37.6 prints as %38.
        // Whether it is a percentage depends on the caller.
        Text(
            text = "Boyut kazancı: %${"%.0f".format(ratio)}",
            color = appPrimaryText,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )

        // The dimensions line is left out unless both sides are positive, so a zero or negative
        // width or height hides it.
        if (info.width > 0 && info.height > 0) {
            Text(
                text = "Çıktı boyutu: ${info.width}×${info.height} px",
                color = appSecondaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // ── Per-stage report ──
        if (info.stageReports.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = appSecondaryText.copy(alpha = 0.2f))
            Spacer(Modifier.height(6.dp))
            // The header and every data row use the same weights (1, 1.4, 1.2, 0.9), which keeps
            // the columns lined up; change them together.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("Aşama", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                Text("Boyut", modifier = Modifier.weight(1.4f), style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                Text("Kalite kaybı", modifier = Modifier.weight(1.2f), style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                Text("Sonuç", modifier = Modifier.weight(0.9f), style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
            }
            for (sr in info.stageReports) {
                // The quality loss is a fixed label chosen by stage number, not a measured value.
                // Stages 1 to 3 have their own labels, and any other number, including 4, 0 or
                // negative, falls to ~%45.
                val qualityLoss = when (sr.stage) {
                    1 -> "~%3"
                    2 -> "~%12"
                    3 -> "~%25"
                    else -> "~%45"
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The denominator is fixed at 4, so a stage number above 4 still prints as,
                    // for example, 5/4.
                    Text("${sr.stage}/4", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = appPrimaryText)
                    // The left side is always the original size, not the previous stage's size.
                    // With 1 MiB = 1048576 bytes, 1572864 bytes shows as 1.50 MB.
                    Text(
                        "${"%.2f".format(info.originalBytes / (1024.0 * 1024.0))} MB → ${"%.2f".format(sr.sizeBytes / (1024.0 * 1024.0))} MB",
                        modifier = Modifier.weight(1.4f),
                        style = MaterialTheme.typography.bodySmall,
                        color = appPrimaryText
                    )
                    Text(qualityLoss, modifier = Modifier.weight(1.2f), style = MaterialTheme.typography.bodySmall, color = appSecondaryText)
                    // Accepted stages print "Kabul" in bold accent green. All other stages print
                    // "Büyük" in normal-weight secondary text.
                    Text(
                        if (sr.accepted) "Kabul" else "Büyük",
                        modifier = Modifier.weight(0.9f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (sr.accepted) appAccentGreen else appSecondaryText,
                        fontWeight = if (sr.accepted) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
