/*
 * Supplies the current app language to composables, and gives TR when no provider sets a value.
 */
@file:JvmName("LocaleManagerKt")

package com.solletro.android.locale

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = staticCompositionLocalOf { AppLanguage.TR }
