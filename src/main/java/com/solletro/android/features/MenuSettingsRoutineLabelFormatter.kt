/*
 * Titlecases a token's first character only when it is lowercase and leaves the rest unchanged,
 * for example "muzik" becomes "Muzik".
 */
package com.solletro.android.features

import kotlin.text.titlecase

private val RoutineLabelFormatter: (String) -> CharSequence = { token ->
    token.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
}
