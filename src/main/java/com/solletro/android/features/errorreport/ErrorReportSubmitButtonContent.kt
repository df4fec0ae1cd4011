/*
 * Picks the submit button's children from submitting. While it is true, they are an 18dp spinner
 * in the primary text colour, an 8dp gap and a saving label. Otherwise only the save label shows.
 */
package com.solletro.android.features.errorreport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.AppPrimaryText

/**
 * Content of the submit button: a progress indicator while submitting, otherwise the save label.
 */
@Composable
@JvmName(name = "ErrorReportSubmitButtonContent")
internal fun RowScope.ErrorReportSubmitButtonContent(submitting: MutableState<Boolean>) {
    // Reading submitting.value here makes the content recompose when the submit handler flips that
    // state.
    if (submitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AppPrimaryText,
            strokeWidth = 2.dp
        )
        // In a RowScope this gives a horizontal gap between the spinner and the label.
        Spacer(modifier = Modifier.size(8.dp))
        Text(text = "Kaydediliyor...")
    } else {
        Text(text = "GitLab'e kaydet")
    }
}
