/*
 * Shows a 110 dp add-photo card for a lazy list. Tapping it opens the system picker for images
 * only, but only while the shared selected-URI list holds fewer than five entries. The list lives
 * in a MutableState owned by the caller. Picked results go to whatever callback the launcher was
 * registered with, so that callback must update the state. Reading the state during composition
 * makes the card recompose and switch between accent and muted styling as the list changes.
 */
package com.solletro.android.features

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface

/** Card that lets you add more photos while fewer than 5 are selected. */
internal class SlideshowAddPhotoItem(
    private val selectedUrisState: MutableState<List<Uri>>,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) {
    /**
     * The operator form lets a holder call the instance like a composable function, for example
     * addItem(this) inside a LazyListScope item block.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Computed once per composition and reused by the click handler and all three colors. Four
        // selected gives true; five gives false, which turns every color muted and makes the click
        // do nothing.
        val canAdd = selectedUrisState.value.size < 5
        // The card stays clickable at the limit; only the launch is skipped. The border uses the
        // same 12 dp shape as the card so the outline follows the rounded corners.
        Card(
            onClick = {
                if (canAdd) launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            modifier = Modifier
                .size(110.dp)
                .border(
                    width = 1.5.dp,
                    color = if (canAdd) appAccentOrange.copy(alpha = 0.5f) else appDivider,
                    shape = RoundedCornerShape(size = 12.dp),
                ),
            shape = RoundedCornerShape(size = 12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            // Filling the whole card lets the centered alignment place the column in its middle.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.AddPhotoAlternate,
                        contentDescription = "Resim Ekle",
                        modifier = Modifier.size(size = 28.dp),
                        tint = if (canAdd) appAccentOrange else appSecondaryText,
                    )
                    Spacer(modifier = Modifier.height(height = 4.dp))
                    // The label depends on emptiness rather than canAdd. Zero URIs shows the plain
                    // label; one to five show the plus-prefixed label, and at five it is drawn in
                    // the muted color.
                    Text(
                        text = if (selectedUrisState.value.isEmpty()) {
                            "Ekle"
                        } else {
                            "+ Ekle"
                        },
                        color = if (canAdd) appAccentOrange else appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
