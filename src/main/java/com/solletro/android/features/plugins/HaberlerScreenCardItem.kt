/*
 * Wraps HaberlerScreenCardContent in a Material3 card with 12dp rounded corners and the app
 * surface color, passing the same state and view model through.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appSurface

class HaberlerScreenCardItem(
    private val state: State<HaberlerUiState>,
    private val model: HaberlerViewModel
) {

    @Composable
    fun Item() {
        // A fresh content object is built on each recomposition; it holds only these two
        // references.
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            content = { HaberlerScreenCardContent(state = state, model = model).Content() }
        )
    }

}
