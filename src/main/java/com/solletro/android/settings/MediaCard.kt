/*
 * Shows the current media item as a tappable card with a transparent background, and MediaCardBody
 * draws the content from the three states passed in. A tap navigates to the Screen.MuzikEkrani
 * route through the given NavController. The card only reads these states, so something else, such
 * as pollMediaInfo, must keep updating them for the card to change.
 */
package com.solletro.android.settings

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.Screen

@Composable
fun MediaCard(
    navController: NavController,
    mediaThumb: MutableState<Bitmap?>,
    mediaTitle: MutableState<String>,
    mediaArtist: MutableState<String>
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp, 8.dp)
            .clickable { navController.navigate(Screen.MuzikEkrani.route) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        MediaCardBody(mediaThumb, mediaTitle, mediaArtist)
    }
}
