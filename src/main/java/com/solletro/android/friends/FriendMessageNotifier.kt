/*
 * Posts one local notification per incoming friend message. The wording is built from the sender's
 * name, the message type and whether the message came as a letter. The channel is registered
 * before every post, so the first call on a device also creates it.
 */
package com.solletro.android.friends

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Arkadaştan gelen mesaj bildirimi: gelen her mesaj için telefonda yerel bir bildirim gösterir.
 */
object FriendMessageNotifier {
    /**
     * The same id must name both the channel created below and the channel the builder posts to.
     */
    private const val CHANNEL_ID = "friend_messages"

    fun notifyIncoming(context: Context, messageId: String, fromName: String, type: String, asLetter: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This is created again on every call. Re-creating a channel with an existing id
            // leaves the user's settings for that channel unchanged.
            val ch = NotificationChannel(CHANNEL_ID, "Arkadaş mesajları", NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
        // Known types get their own word. Any other type, including an empty string, falls back to
        // "mesaj".
        val what = when (type) {
            "gif" -> "GIF"
            "image" -> "resim"
            "sticker" -> "sticker"
            else -> "mesaj"
        }
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(fromName)
            .setContentText(if (asLetter) "$fromName sana bir mektup gönderdi ($what)" else "$fromName sana bir $what gönderdi")
            .setAutoCancel(true)
            .build()
        // A missing notification permission makes notify throw. The exception is swallowed, so the
        // caller continues without a notification.
        try {
            // One notification per message id, so a retried apply replaces its own notification.
            NotificationManagerCompat.from(context).notify(messageId.hashCode(), n)
        } catch (_: SecurityException) { /* bildirim izni yok */ }
    }
}
