/*
 * Function-typed predicate matching a status-bar notification only when its package equals the
 * constructor's package.
 */
package com.solletro.android.features.plugins

import android.service.notification.StatusBarNotification

private class PackageNotificationMatcher(private val packageName: String) : (StatusBarNotification) -> Boolean {
    override fun invoke(sbn: StatusBarNotification): Boolean =
        sbn.packageName == packageName
}
