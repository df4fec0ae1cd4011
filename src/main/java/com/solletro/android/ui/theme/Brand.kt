package com.solletro.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Fully rounded ends, for buttons and chips. */
object PillShape : Shape by RoundedCornerShape(percent = 50)

val pillShape: Shape = PillShape

/** The brand name as a heavy lower-case mark. */
@Composable
fun PucksWordmark(fontSize: TextUnit, modifier: Modifier = Modifier) {
    Text(
        text = "pucks",
        modifier = modifier,
        color = appPrimaryText,
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        letterSpacing = (-1).sp
    )
}

/** Small spaced capitals in the accent colour, set above a title. */
@Composable
fun KickLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = appAccent,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp
    )
}
