package com.example.squarechatmobile.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels exist from API 26; below that there is nothing to create.
 */
class PushNotificationHelper(
    private val context: Context
) {
    /**
     * Creating an existing channel again only updates its name and description, so this is safe on
     * every start.
     */
    fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Berichten",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Meldingen van nieuwe berichten in SquareChat."
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "squarechat_messages"
    }
}
