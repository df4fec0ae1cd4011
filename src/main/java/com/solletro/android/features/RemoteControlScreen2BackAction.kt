/*
 * Pops the navigation back stack by one entry each time it is invoked, for use as a click handler.
 */
package com.solletro.android.features

import androidx.navigation.NavController

internal class RemoteControlScreen2BackAction(val navController: NavController) :
    Function0<Unit> {
    override fun invoke() {
        navController.popBackStack()
    }
}
