/*
 * Holds composable lambdas as shared single values: three empty content blocks and an empty-state
 * item for a lazy list. The item shows an alarm-off icon, a message and a smaller hint, with text
 * fetched from AppStrings by key. The object at the end wraps each lambda with
 * composableLambdaInstance under a fixed integer key and exposes it in the runtime's
 * Composer-plus-Int call form, so callers reuse one instance.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Empty content that `lambda-1` wraps; `lambda-2` and `lambda-3` wrap the two below in the same
 * way.
 */
internal val lambda_1_: @Composable () -> Unit = {}

internal val lambda_2_: @Composable () -> Unit = {}

internal val lambda_3_: @Composable () -> Unit = {}

// Empty-state list item shown when no alarm has been added yet.
internal val noAlarmsItem: @Composable LazyItemScope.() -> Unit = {
  Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
   Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // The icon has no content description, so accessibility services skip it and rely on the text
    // below; alpha 0.3 dims it.
    Icon(imageVector = Icons.Default.AlarmOff, contentDescription = null, modifier = Modifier.size(64.dp), tint = appSecondaryText.copy(alpha = 0.3f))
    Spacer(modifier = Modifier.height(16.dp))
    Text(text = AppStrings.get("no_alarm_added"), color = appSecondaryText)
    Spacer(modifier = Modifier.height(8.dp))
    // Center alignment keeps a hint that wraps onto several lines centred under the icon.
    AppStrings.get("add_alarm_hint").let { hint -> Text(text = hint, color = appSecondaryText.copy(alpha = 0.6f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
   }
  }
 }

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$AlarmsScreenKt` {
    /**
     * False is passed as the tracked flag; the cast relies on the returned lambda also
     * implementing the Composer-plus-Int function type.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-546058904, false, lambda_1_) as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1441240215, false, lambda_2_) as Function2<Composer, Int, Unit>

    internal val `lambda-3`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2090747060, false, lambda_3_) as Function2<Composer, Int, Unit>

    /**
     * Function3 because the LazyItemScope receiver comes first, ahead of Composer and Int.
     */
    internal val `lambda-4`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1315592664, false, noAlarmsItem) as Function3<LazyItemScope, Composer, Int, Unit>
}
