/*
 * Supplies the upload button's row content: a cloud icon, an 8 dp gap and a label. It implements
 * the composable row-scoped lambda type, so it can be passed where such content is expected.
 */
package com.solletro.android.features

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// label
internal class UploadButtonLabel(
    private val selectedUris: MutableState<List<Uri>>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(imageVector = Icons.Default.CloudUpload, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // The image count comes from the selected URI list, so the label recomposes whenever that
        // list is replaced.
        Text(
            "Slayt Gösterisini Yükle  (${selectedUris.value.size} resim)",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
