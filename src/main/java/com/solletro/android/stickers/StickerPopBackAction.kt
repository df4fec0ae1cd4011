/*
 * Pops the navigation back stack once per invoke and ignores whether a pop happened.
 */
package com.solletro.android.stickers

import androidx.navigation.NavController

internal class StickerPopBackAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
