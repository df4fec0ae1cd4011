/*
 * Builds the notification-design section of a settings card. It shows a heading, a description of
 * the current style, a preview card drawn from previewModel, a test-send button, an optional
 * status line and three selectable style rows. All state comes from Compose state holders supplied
 * by the caller. Reading notifStyle, previewSending and previewStatus during composition makes the
 * section recompose when they change. Clicks go to SendPreviewAction and NotifStyleSaveAction
 * objects built from the same holders and prefs.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Every field is a holder or object passed in by the caller, and the class keeps no state of its
 * own. Two instances built over the same holders therefore always show the same selection and
 * status.
 */
internal class BildirimAyarlariPreviewContent(
    private val previewModel: NotificationPreviewModel,
    private val notifStyle: MutableIntState,
    private val previewSending: MutableState<Boolean>,
    private val deviceViewModel: DeviceViewModel,
    private val previewStatus: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val enabled: MutableState<Boolean>,
    private val privacyMode: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val notifSize: MutableIntState,
    private val selectedApps: MutableState<Set<String>>
) {
    /**
     * The operator lets callers write content(scope) as if it were a composable function call.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = "Bildirim Tasarımı",
                style = MaterialTheme.typography
                    .titleSmall.copy(fontWeight = FontWeight.Bold),
                color = appPrimaryText
            )
            // Only 2 and 1 have their own text. Any other value, such as 0 or an unexpected stored
            // 5, falls to the dark-theme description.
            Text(
                text = when (notifStyle.intValue) {
                    2 -> "Temiz beyaz zemin, siyah metin, ince kırmızı vurgu"
                    1 -> "Üst gradyan, büyük uygulama ikonu, öne çıkan başlık ve metin"
                    else -> "Koyu tema, dengeli düzen"
                },
                style = MaterialTheme.typography
                    .bodySmall,
                color = appSecondaryText
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "Önizleme",
                style = MaterialTheme.typography
                    .labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = appSecondaryText
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The preview reflects whatever previewModel holds at composition time. This class
            // never changes it.
            NotificationStylePreviewCard(previewModel)
            Spacer(modifier = Modifier.height(12.dp))
            // A new SendPreviewAction is created on each recomposition and receives the current
            // model and both status holders. The button is disabled whenever previewSending is
            // true. Because the flag is read here, the button re-enables as soon as the flag flips
            // back to false.
            Button(
                onClick = SendPreviewAction(previewModel, deviceViewModel, previewSending, previewStatus),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                enabled = !previewSending.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults
                    .buttonColors(
                    containerColor = appAccent
                )
            ) {
                Text(
                    text = "Test Bildirimi At",
                    style = MaterialTheme.typography
                        .labelLarge,
                    color = Color.White
                )
            }
            // The value is copied into a local so the null check smart-casts it. A MutableState
            // property read cannot be smart-cast. When the value is null, both the spacer and the
            // message are skipped.
            val status = previewStatus.value
            if (status != null) {
                Spacer(
                    modifier = Modifier.height(8.dp)
                )
                // Messages starting with "Test" report success and are shown in green
                Text(
                    text = status,
                    style = MaterialTheme.typography
                        .bodySmall,
                    color = if (status.startsWith("Test")) {
                        appAccentGreen
                    } else {
                        appAccentRed
                    }
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Each entry is a Triple of style id, title and description. The ids are the same ones
            // matched by the description text above, so the two must be edited together. The list
            // is rebuilt on every composition.
            val options = listOf(
                Triple(
                    0,
                    "Varsayılan",
                    "Koyu arkaplan, mavi aksan, dengeli kart"
                ),
                Triple(
                    1,
                    "Görsel Bildirim",
                    "Üst gradyan, büyük ikon ve öne çıkan metin"
                ),
                Triple(
                    2,
                    "Minimalistik",
                    "Temiz beyaz panel, siyah metin ve kırmızı vurgu"
                )
            )
            options.forEach { option ->
                val (value, title, desc) = option
                // Selection is plain equality against the stored style. For 0, 1 or 2 exactly one
                // row is highlighted; for any other value, such as 5, no row is highlighted.
                val selected = notifStyle.intValue == value
                // The whole row is one click target. Its action receives the tapped id together
                // with every other settings holder and prefs, not just the style holder. Any new
                // setting that this action must carry has to be added to this call.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clickable(
                            onClick = NotifStyleSaveAction(
                                value, notifStyle, prefs,
                                enabled, privacyMode, durationMs, notifSize, selectedApps
                            )
                        )
                        .then(if (selected) {
                            // Only the selected row gets a tinted border. Unselected rows pass a
                            // bare Modifier, so then() adds nothing and the layout keeps the same
                            // size.
                            Modifier.border(1.dp, appAccent.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        } else {
                            Modifier
                        }),
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) {
                        appAccent.copy(alpha = 0.1f)
                    } else {
                        Color.Transparent
                    }
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With onClick = null the radio button handles no taps itself. Taps land
                        // on the surface's clickable instead, so tapping the button or the text
                        // selects the row the same way.
                        RadioButton(
                            selected = selected,
                            onClick = null,
                            colors = RadioButtonDefaults
                                .colors(
                                selectedColor = appAccent,
                                unselectedColor = appSecondaryText,
                                disabledSelectedColor = appAccent.copy(alpha = 0.5f),
                                disabledUnselectedColor = appSecondaryText.copy(alpha = 0.5f)
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = title,
                                style = MaterialTheme.typography
                                    .bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                                color = appPrimaryText
                            )
                            // The description sits under the title in the secondary colour and is
                            // the longer text of each option.
                            Text(
                                text = desc,
                                style = MaterialTheme.typography
                                    .bodySmall,
                                color = appSecondaryText
                            )
                        }
                    }
                }
            }
        }
    }
}
