package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, state-free composable contents of the GIF studio's buttons and shape menu. */
internal object ComposableSingletons {
    val addTextElementContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.TextFields, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Metin Ekle")
    }

    object GifStudioScreenKt {
        val lambda_10: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Category, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Şekil Ekle")
            Icon(Icons.Default.Add, contentDescription = null)
        }
        // Menu labels, in the order ShapeDropdownMenuContent lists its entries.
        val lambda_11: @Composable () -> Unit = { Text("Dikdörtgen") }
        val lambda_12: @Composable () -> Unit = { Text("Daire") }
        val lambda_13: @Composable () -> Unit = { Text("Çizgi") }
        val lambda_14: @Composable () -> Unit = { Text("Üçgen") }
        val lambda_15: @Composable () -> Unit = { Text("Yıldız") }
        val lambda_16: @Composable () -> Unit = { Text("Kalp") }
        val lambda_17: @Composable () -> Unit = { Text("Elmas") }
        val lambda_18: @Composable () -> Unit = { Text("Boş Dikdörtgen") }
        val lambda_19: @Composable () -> Unit = { Text("Boş Daire") }
        val lambda_20: @Composable () -> Unit = { Text("Boş Üçgen") }
        val lambda_21: @Composable () -> Unit = { Text("Boş Yıldız") }
        val lambda_22: @Composable () -> Unit = { Text("Boş Kalp") }
        val lambda_23: @Composable () -> Unit = { Text("Boş Elmas") }
    }
}
