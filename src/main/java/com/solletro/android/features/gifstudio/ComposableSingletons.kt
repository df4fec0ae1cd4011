/*
 * Holds the GIF studio's fixed button and menu contents as lambdas created once in an object
 * rather than rebuilt by each caller. The add-text content and the add-shape content take RowScope
 * so they fit a Button's content slot. The ShapeMenu object groups the shape button with one plain
 * text label for each menu entry. Solid shapes come first, then their hollow forms.
 */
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
    /**
     * The text icon, an 8dp gap and the label are laid out in a row. The icon has no content
     * description, so only the label is read aloud.
     */
    val addTextElementContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.TextFields, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Metin Ekle")
    }

    /**
     * Nesting keeps the shape button's content and its menu labels together under one name.
     */
    object ShapeMenu {
        /**
         * This content ends with a plus icon after the label, unlike the add-text content.
         */
        val addShapeElementContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Category, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Şekil Ekle")
            Icon(Icons.Default.Add, contentDescription = null)
        }
        // Menu labels, in the order ShapeDropdownMenuContent lists its entries.
        val rectangleLabel: @Composable () -> Unit = { Text("Dikdörtgen") }
        val circleLabel: @Composable () -> Unit = { Text("Daire") }
        val lineLabel: @Composable () -> Unit = { Text("Çizgi") }
        val triangleLabel: @Composable () -> Unit = { Text("Üçgen") }
        val starLabel: @Composable () -> Unit = { Text("Yıldız") }
        val heartLabel: @Composable () -> Unit = { Text("Kalp") }
        val diamondLabel: @Composable () -> Unit = { Text("Elmas") }
        /**
         * The hollow labels repeat the solid shapes in the same order, except that line has no
         * hollow form.
         */
        val hollowRectangleLabel: @Composable () -> Unit = { Text("Boş Dikdörtgen") }
        val hollowCircleLabel: @Composable () -> Unit = { Text("Boş Daire") }
        val hollowTriangleLabel: @Composable () -> Unit = { Text("Boş Üçgen") }
        val hollowStarLabel: @Composable () -> Unit = { Text("Boş Yıldız") }
        val hollowHeartLabel: @Composable () -> Unit = { Text("Boş Kalp") }
        val hollowDiamondLabel: @Composable () -> Unit = { Text("Boş Elmas") }
    }
}
