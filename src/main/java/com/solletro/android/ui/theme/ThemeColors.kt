package com.solletro.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The lower-case forms most screens read: the same theme colours as the App* values in Color.kt.
val appBackground: Color @Composable get() = AppBackground
val appSurface: Color @Composable get() = AppSurface
val appSurfaceVariant: Color @Composable get() = AppSurfaceAlt
val appPrimaryText: Color @Composable get() = AppPrimaryText
val appSecondaryText: Color @Composable get() = AppSecondaryText
val appOnSurfaceVariant: Color @Composable get() = AppSecondaryText
val appDivider: Color @Composable get() = AppDivider
val appOutline: Color @Composable get() = AppDivider

val appAccent: Color @Composable get() = AppAccent
val appAccentText: Color @Composable get() = AppAccent
val appPrimary: Color @Composable get() = AppAccent
val appOnPrimary: Color @Composable get() = AppOnAccent

val appAccentPurple: Color @Composable get() = AppAccentPurple
val appAccentGreen: Color @Composable get() = AppAccentGreen
val appAccentOrange: Color @Composable get() = AppAccentOrange
val appAccentRed: Color @Composable get() = AppAccentRed

// The same values for callers that read them as calls; the JVM names keep them apart from the
// property getters of the same name.
@Composable @JvmName("appBackgroundOf") fun getAppBackground(): Color = AppBackground
@Composable @JvmName("appSurfaceOf") fun getAppSurface(): Color = AppSurface
@Composable @JvmName("appPrimaryTextOf") fun getAppPrimaryText(): Color = AppPrimaryText
@Composable @JvmName("appSecondaryTextOf") fun getAppSecondaryText(): Color = AppSecondaryText
@Composable @JvmName("appDividerOf") fun getAppDivider(): Color = AppDivider
@Composable @JvmName("appAccentOf") fun getAppAccent(): Color = AppAccent
@Composable @JvmName("appAccentGreenOf") fun getAppAccentGreen(): Color = AppAccentGreen
