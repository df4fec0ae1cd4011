/*
 * Holds the fields build produces; equality compares iconBytes by array reference, not by content.
 */
package com.solletro.android.features.plugins

data class NotificationPreviewModel(
    val appName: String,
    val title: String,
    val text: String,
    val packageName: String,
    val durationMs: Long,
    val notifSize: Int,
    val notifStyle: Int,
    val iconBytes: ByteArray? = null
)
